package com.server.auditor.ssh.client.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;

public class DialogHelper {

    /** Asks whether to save a key under a label another key has; onConfirm runs on "save". */
    public static void showDuplicateKeyDialog(Context context, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.duplicate_key_message)
                .setPositiveButton(R.string.ok, onConfirm)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
