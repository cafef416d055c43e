/*
 * Click listener for the storage-class dialog. It keeps two radio buttons, the current storage
 * class, the browser fragment, the transport and a follow-up click listener. Each click passes all
 * of these, plus the dialog and the clicked index, to a shared handler.
 */
package com.server.auditor.ssh.client.sftp.ui;

import android.content.DialogInterface;
import android.widget.RadioButton;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.server.auditor.ssh.client.sftp.fragments.SftpBrowserFragment;

public final class StorageClassDialogListener implements DialogInterface.OnClickListener {
    private final RadioButton firstButton;
    private final RadioButton secondButton;
    private final StorageClass storageClass;
    private final SftpBrowserFragment browserFragment;
    private final TerminalTransport transport;
    private final DialogInterface.OnClickListener listener;

    public StorageClassDialogListener(RadioButton bt0, RadioButton bt1, StorageClass sc, SftpBrowserFragment f,
                                      TerminalTransport t, DialogInterface.OnClickListener l)
    {
        firstButton = bt0;
        secondButton = bt1;
        storageClass = sc;
        browserFragment = f;
        transport = t;
        listener = l;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // All click logic lives in SftpDialogHandlers, which receives the captured fields along
        // with the dialog and button index.
        SftpDialogHandlers.handleStorageClassDialogClick(
                firstButton, secondButton, storageClass, browserFragment, transport, listener, dialog, which);
    }
}
