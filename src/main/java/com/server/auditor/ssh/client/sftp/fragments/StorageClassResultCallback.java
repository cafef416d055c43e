package com.server.auditor.ssh.client.sftp.fragments;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.sftp.files.TerminalTransport;
import com.server.auditor.ssh.client.sftp.AbstractSftpClient;

/**
 * Ties a storage-class lookup to the item it was requested for, so the result is applied to that
 * item.
 */
public final class StorageClassResultCallback implements AbstractSftpClient.StorageClassCallback {
    public StorageClassResultCallback(SftpBrowserFragment fragment, TerminalTransport item) {
        mFragment = fragment;
        mItem = item;
    }

    @Override
    public final void onStorageClassGet(StorageClass storageClass) {
        SftpBrowserFragment.applyStorageClass(mFragment, mItem, storageClass);
    }

    private final TerminalTransport mItem;
    private final SftpBrowserFragment mFragment;
}
