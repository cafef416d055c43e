package com.valmenex.terminal.sessions.base.callbacks.listeners;

/**
 * What happens to a background session (port forwarding), told on the main thread.
 */
public interface SessionEventListener {
    void onConnected();

    /** The connection was lost. */
    void onDisconnected();

    void onError(Exception exception);

    void onReconnecting();

    void onSuspended();

    void onResumed();
}
