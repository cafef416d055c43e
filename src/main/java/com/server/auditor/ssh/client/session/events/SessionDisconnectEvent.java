package com.server.auditor.ssh.client.session.events;

import com.valmenex.terminal.sessions.base.types.SessionType;

/**
 * A session has been closed; connectionId is its session id.
 */
public class SessionDisconnectEvent {
    public final SessionType sessionType;
    public final int connectionId;

    public SessionDisconnectEvent(SessionType sessionType, int connectionId) {
        this.sessionType = sessionType;
        this.connectionId = connectionId;
    }
}
