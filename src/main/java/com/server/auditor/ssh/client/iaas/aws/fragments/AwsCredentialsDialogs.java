/*
 * Removes the saved AWS key preferences, and can ask the user for confirmation before the caller
 * does so.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;

/** Forgetting the saved AWS keys. */
public final class AwsCredentialsDialogs {
    private AwsCredentialsDialogs() {
    }

    public static void forgetCredentials() {
        // These are the two preferences that AwsCredentialsViewModel reads and decrypts when it is
        // constructed. apply() writes them to disk in the background.
        AppServices.getInstance().getSharedPreferences().edit()
                .remove("key_access_s3")
                .remove("key_secret_s3")
                .apply();
    }

    /** Asks first; OK goes to the listener. */
    public static void showForgetDialog(FragmentActivity activity, DialogInterface.OnClickListener listener) {
        // The cancel button has no listener, so it only closes the dialog. Only the OK button
        // reaches the caller's listener.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.forget_aws_credentials_question)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
