package com.server.auditor.ssh.client.fragments.snippets;

/**
 * Shows and hides the run/restore buttons of the snippet target screen's bottom panel.
 */
public interface PanelListener {
    void showBottomPanel();

    void hideBottomPanel();
}
