/*
 * Singleton logging-transport listener that passes each received log line pair straight to
 * TerminalSessionLauncher.logLineReceived.
 */
package com.server.auditor.ssh.client.session.service.launchers;

import android.util.Pair;

import com.valmenex.terminal.transport.core.base.LoggingTransport;

public final class LogLineReceivedListener implements LoggingTransport.LogLineListener {

    public static final LogLineReceivedListener INSTANCE = new LogLineReceivedListener();

    /**
     * Private, so INSTANCE is the only listener object.
     */
    private LogLineReceivedListener() {
    }

    @Override
    public final void onLogLineReceived(Pair pair) {
        TerminalSessionLauncher.logLineReceived(pair);
    }
}
