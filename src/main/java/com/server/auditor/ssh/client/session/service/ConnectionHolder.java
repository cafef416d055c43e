package com.server.auditor.ssh.client.session.service;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.sessions.Session;
import com.valmenex.terminal.sessions.TerminalSession;

/**
 * A terminal session id's entry: its connection (known from the reservation on) and, once built,
 * its session.
 */
public class ConnectionHolder {
    private ActiveConnection activeConnection;
    private Session session;

    public ActiveConnection getActiveConnection() {
        return activeConnection;
    }

    public void setActiveConnection(ActiveConnection activeConnection) {
        this.activeConnection = activeConnection;
    }

    public TerminalSession getTerminalSession() {
        return (TerminalSession) session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
}
