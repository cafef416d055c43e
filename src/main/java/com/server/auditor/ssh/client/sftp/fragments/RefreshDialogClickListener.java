package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

/**
 * Passes dialog clicks to the fragment's static handler, together with the fragment it was built
 * for.
 */
public final class RefreshDialogClickListener implements
        DialogInterface.OnClickListener {

    public RefreshDialogClickListener(SftpBrowserFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SftpBrowserFragment.handleRefreshDialogClick(mFragment, dialog, which);
    }

    private final SftpBrowserFragment mFragment;
}
