/*
 * Keeps one forwarding connection open on the session's own thread and reports its life to the
 * listener through postToMain. run() connects and reports onConnected. It then polls the transport
 * once a second until the link drops, the connected flag is cleared or the thread is interrupted.
 * It reports onDisconnected only when it clears the flag itself.
 */
package com.valmenex.terminal.sessions;

import com.valmenex.terminal.sessions.base.callbacks.listeners.SessionEventListener;
import com.valmenex.terminal.sessions.common.base.BaseSession;
import com.valmenex.terminal.transport.common.api.PortForwardingTransport;

/**
 * Keeps a port forwarding transport connected and tells its listener when it comes up, fails or
 * is lost.
 */
public class PortForwardingSession extends BaseSession {

    private static final long CHECK_INTERVAL_MS = 1000;

    private volatile SessionEventListener listener;

    public PortForwardingSession(PortForwardingTransport transport) {
        super(transport);
    }

    @Override
    protected void run() {
        try {
            transport.connect();
        } catch (Exception e) {
            // A failed connect reports onError and returns with connected still false, so no
            // onDisconnected follows.
            postToMain(() -> {
                SessionEventListener current = listener;
                if (current != null) {
                    current.onError(e);
                }
            });
            return;
        }
        connected = true;
        tell(true);
        try {
            // Once connected is cleared elsewhere, polling stops within about a second and the
            // check below skips the second disconnect and report.
            while (connected && transport.isConnected()) {
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (InterruptedException ignored) {
        }
        if (connected) {
            connected = false;
            transport.disconnect();
            tell(false);
        }
    }

    private void tell(boolean isConnected) {
        postToMain(() -> {
            SessionEventListener current = listener;
            if (current != null) {
                if (isConnected) {
                    current.onConnected();
                } else {
                    current.onDisconnected();
                }
            }
        });
    }

    /** Null stops the reports. */
    public void setSessionListener(SessionEventListener listener) {
        this.listener = listener;
    }

    public SessionInfo getSessionInfo() {
        return new SessionInfo(((PortForwardingTransport) transport).getConnectionInfo() + ": ");
    }
}
