/*
 * Storage-class callback that remembers the dialog click that started the lookup. When the class
 * arrives, it passes the class on together with that listener, dialog and index.
 */
package com.server.auditor.ssh.client.sftp.ui;

import android.content.DialogInterface;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.sftp.AbstractSftpClient;

public final class StorageClassReceiver implements AbstractSftpClient.StorageClassCallback {
    private final DialogInterface.OnClickListener listener;
    private final DialogInterface dialog;
    private final int which;

    public StorageClassReceiver(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        this.listener = listener;
        this.dialog = dialog;
        this.which = which;
    }

    @Override
    public final void onStorageClassGet(StorageClass storageClass) {
        // The stored click context is passed through unchanged with the received class.
        SftpDialogHandlers.handleStorageClassReceived(listener, dialog, which, storageClass);
    }
}
