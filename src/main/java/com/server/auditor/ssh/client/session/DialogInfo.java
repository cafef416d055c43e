/*
 * Holds everything one prompt step of a connection needs: the connection, session id, optional
 * chained host, requested action and message, two display flags, and the ResultReceiver that
 * answers go back to. Action, message and receiver are fixed at construction, while the other
 * fields stay mutable.
 */
package com.server.auditor.ssh.client.session;

import android.os.ResultReceiver;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.models.connections.Connection;

class DialogInfo {
    public Connection connection;
    public int sessionId;
    public HostAppModel chainingHost;
    public final String action;
    public final String message;
    /**
     * Every answer path in the activity calls send on it without a null check, so a live dialog
     * needs a non-null receiver.
     */
    final ResultReceiver receiver;
    boolean isTerminalSession;
    boolean isShowLogs;

    DialogInfo(Connection connection, int sessionId, HostAppModel chainingHost, String action, String message, boolean isTerminalSession, boolean isShowLogs, ResultReceiver receiver) {
        this.connection = connection;
        this.sessionId = sessionId;
        this.chainingHost = chainingHost;
        this.action = action;
        this.message = message;
        this.receiver = receiver;
        this.isTerminalSession = isTerminalSession;
        this.isShowLogs = isShowLogs;
    }

    @Override
    public String toString() {
        // Multi-line debug dump; connection and receiver are printed as the word null when absent,
        // and the other objects go through %s, which also prints null.
        return String.format("Connection = %s, \nsessionId = %d, \naction = %s, \nchainingHost = %s, \nmessage = %s, \nreceiver = %s, \nisTerminalSession = %s, \nisShowLogs = %s",
                connection != null ? connection.toString() : "null",
                sessionId,
                action,
                chainingHost,
                message,
                receiver != null ? receiver.toString() : "null",
                Boolean.toString(isTerminalSession),
                Boolean.toString(isShowLogs)
        );
    }
}
