/*
 * Carries a connect event's session type, connection record, built terminal session and id to its
 * subscribers. All four are public, final and set only in the constructor.
 */
package com.server.auditor.ssh.client.session.events;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.types.SessionType;

/**
 * A session has connected.
 */
public class SessionConnectEvent {
    public final SessionType sessionType;
    public final ActiveConnection connection;
    public final TerminalSession session;
    /**
     * A boxed Integer: compare ids with equals, not ==.
     */
    public final Integer sessionId;

    public SessionConnectEvent(SessionType sessionType, ActiveConnection connection, TerminalSession session,
                               Integer sessionId) {
        this.sessionType = sessionType;
        this.connection = connection;
        this.session = session;
        this.sessionId = sessionId;
    }
}
