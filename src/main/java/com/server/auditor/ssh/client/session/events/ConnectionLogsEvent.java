package com.server.auditor.ssh.client.session.events;

/**
 * One line of a connection's log, posted while it connects.
 */
public class ConnectionLogsEvent {
    public final String connection;

    public ConnectionLogsEvent(String connection) {
        this.connection = connection;
    }
}
