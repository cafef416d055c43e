package com.server.auditor.ssh.client.ssh.terminal.history;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppServices;

import java.util.List;

/**
 * Sends the connection history to the sync server (when signed in) once a session has read its
 * host's shell history.
 */
public class HistorySender implements Runnable {
    private final List<String> commands;

    public HistorySender(List<String> commands) {
        this.commands = commands;
    }

    @Override
    public void run() {
        if (!commands.isEmpty() && AppPreferences.getInstance().isLoggedIn()) {
            AppServices.getInstance().getSyncServiceHelper().startFullSync();
        }
    }
}
