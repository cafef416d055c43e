package com.server.auditor.ssh.client.session;

import android.view.View;

/**
 * Forwards clicks to the static handler, bound to one view manager.
 */
public final class SshUserInfoViewManagerClickListener implements View.OnClickListener {

    private final SshUserInfoViewManager manager;

    public SshUserInfoViewManagerClickListener(SshUserInfoViewManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(View view) {
        SshUserInfoViewManager.handleClick(manager, view);
    }
}
