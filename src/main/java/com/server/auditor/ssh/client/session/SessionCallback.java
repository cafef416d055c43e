package com.server.auditor.ssh.client.session;

import com.valmenex.terminal.sessions.common.base.BaseSession;

/**
 * What the opener of a session (terminal or SFTP) is told about it.
 */
public interface SessionCallback {

    void onSessionStarted(BaseSession session);

    void onSessionClosed(BaseSession session);

    default void onSessionFailed(int reason) {
    }

    /** The user acted on the session (for example renamed it). */
    default void onSessionInteraction(int sessionId) {
    }
}
