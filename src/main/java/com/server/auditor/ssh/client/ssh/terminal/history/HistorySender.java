package com.server.auditor.ssh.client.ssh.terminal.history;

import com.server.auditor.ssh.client.app.AppServices;

import java.util.List;

/**
 * Sends the connection history to the sync server once a session has read its host's shell
 * history (the sync itself runs only when signed in).
 */
public class HistorySender implements Runnable {
    private final List<String> commands;

    public HistorySender(List<String> commands) {
        this.commands = commands;
    }

    @Override
    public void run() {
        if (!commands.isEmpty()) {
            AppServices.getInstance().getSyncServiceHelper().startFullSync();
        }
    }
}
