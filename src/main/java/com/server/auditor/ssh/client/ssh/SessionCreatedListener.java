package com.server.auditor.ssh.client.ssh;

/**
 * Told the id of the session TerminalLauncher started.
 */
public interface SessionCreatedListener {
    void onSessionCreated(int sessionId);
}
