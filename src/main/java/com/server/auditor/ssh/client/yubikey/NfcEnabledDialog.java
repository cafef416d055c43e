/*
 * A DialogFragment that shows the R.string.nfc_enabled message with one OK button.
 */
package com.server.auditor.ssh.client.yubikey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.server.auditor.ssh.client.R;

/**
 * Tells how to give the YubiKey's code: R.string.nfc_enabled.
 */
public class NfcEnabledDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null listener means OK only closes the dialog. Building it in onCreateDialog lets
        // the fragment recreate it after a configuration change.
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.nfc_enabled).setPositiveButton(R.string.ok, null).create();
    }
}
