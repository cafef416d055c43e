/*
 * Wraps a platform ProgressDialog that spins with no progress value and cannot be cancelled by the
 * user, so only dismiss closes it. Build it with the message, call show with a Context, then call
 * dismiss.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * An indeterminate progress dialog with a message, shown until dismissed.
 */
public class ProgressDialogWrapper {
    private final String mMessage;
    private ProgressDialog mDialog;

    public ProgressDialogWrapper(String message) {
        mMessage = message;
    }

    public void show(Context context) {
        mDialog = ProgressDialog.show(context, null, mMessage, true, false);
    }

    /**
     * Can be called before show or more than once, because of the null and isShowing checks.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Drops the reference so a closed dialog, and the Context it holds, is not kept.
        mDialog = null;
    }
}
