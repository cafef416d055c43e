/*
 * Builds the AlertDialogs the file panels show: a text or message confirm, the new-folder dialog,
 * the per-item failure dialog with four buttons, and the S3 storage class chooser. In the chooser,
 * handleStorageClassDialogClick asks the client for a change only when the choice differs from the
 * current class. handleStorageClassReceived passes the click on to the caller's listener.
 */
package com.server.auditor.ssh.client.sftp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.fragments.SftpBrowserFragment;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;

/** The file panels' dialogs. */
public class SftpDialogHandlers {
    /**
     * remove picks the failed-delete text in showActionDialog, and transfer picks the failed-copy
     * text.
     */
    public enum ActionType {
        remove, transfer
    }

    /**
     * A dialog titled textId around content, or saying textId when there is none. OK goes to the
     * listener, Cancel only closes it.
     */
    public void showDialog(Fragment fragment, int textId, DialogInterface.OnClickListener listener, EditText editText, View content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity())
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null);
        // With content, the text id is the title above the view; without it, the id is the message
        // itself.
        if (content != null) {
            builder.setTitle(textId).setView(content);
        } else {
            builder.setMessage(textId);
        }
        builder.show();
        // Runs after show and puts the cursor at the end of the filled-in text, e.g. after 644.
        if (editText != null) {
            editText.setSelection(editText.length());
        }
    }

    /** The new-folder dialog; its OK button is set by the caller once it shows. */
    public AlertDialog createDialog(Activity activity, LinearLayout content) {
        // Only creates the dialog; the caller shows it and then sets its OK button.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.new_dir_menu)
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Tells that an item could not be deleted or copied and waits for skip, skip all, retry or
     * cancel: the button pressed goes to the listener.
     */
    public void showActionDialog(Activity activity, View.OnClickListener listener, String path, String err, ActionType type) {
        View view = LayoutInflater.from(activity).inflate(R.layout.sftp_action_dialog, null);
        ((TextView) view.findViewById(R.id.textViewActionMessage)).setText(activity.getString(
                type == ActionType.remove ? R.string.sftp_failed_remove : R.string.sftp_failed_transfer, path, err));
        // Cannot be cancelled, so it closes only through one of the four buttons, each of which
        // reaches the listener.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).show();
        for (int id : new int[]{R.id.btnSkip, R.id.btnSkipAll, R.id.btnRetry, R.id.btnCancel}) {
            // Each button closes the dialog first and then passes the pressed button's view on to
            // the listener.
            view.findViewById(id).setOnClickListener(button -> {
                dialog.dismiss();
                listener.onClick(button);
            });
        }
    }

    /** Offers the object's two storage classes, the current one checked; a change ends in listener. */
    public void showStorageClassDialog(SftpBrowserFragment fragment, DialogInterface.OnClickListener listener,
                                       DialogInterface.OnClickListener cancelListener, TerminalTransport entry,
                                       StorageClass storageClass) {
        RadioGroup group = new RadioGroup(fragment.getActivity());
        RadioButton standard = new RadioButton(fragment.getActivity());
        standard.setText(R.string.sftp_storage_standard);
        RadioButton infrequent = new RadioButton(fragment.getActivity());
        infrequent.setText(R.string.sftp_storage_infrequent);
        group.addView(standard);
        group.addView(infrequent);
        (storageClass == StorageClass.StandardInfrequentAccess ? infrequent : standard).setChecked(true);
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(entry.getName())
                .setView(group)
                .setPositiveButton(R.string.ok, new StorageClassDialogListener(standard, infrequent, storageClass,
                        fragment, entry, listener))
                .setNegativeButton(R.string.cancel, cancelListener)
                .show();
    }

    static void handleStorageClassDialogClick(RadioButton standard, RadioButton infrequent, StorageClass current,
                                              SftpBrowserFragment fragment, TerminalTransport entry,
                                              DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        // Reads the choice from the infrequent button alone; anything else counts as Standard.
        StorageClass chosen = infrequent.isChecked() ? StorageClass.StandardInfrequentAccess : StorageClass.Standard;
        // With no change, no request is made and the listener is not called; the dialog just
        // closes.
        if (chosen != current) {
            fragment.getSftpClient().changeStorageClass(entry.getName(), chosen,
                    new StorageClassReceiver(listener, dialog, which));
        }
    }

    static void handleStorageClassReceived(DialogInterface.OnClickListener listener, DialogInterface dialog, int which,
                                           StorageClass storageClass) {
        // Does not use the storage class it receives; the caller's listener gets the dialog and
        // button of the original OK click.
        listener.onClick(dialog, which);
    }
}
