package com.valmenex.terminal.sessions.base.listeners.terminal;

/**
 * What happens to a terminal session, told on the main thread. onTerminalReady follows onConnect
 * once the OS type and history are known (at once when they are not detected). onPause and
 * onResume come from transports that can be suspended.
 */
public interface SessionStateListener {
    void onPause();

    /** The peer closed the connection. */
    void onDisconnect();

    void onConnect();

    void onError(Exception e);

    void onTerminalReady();

    void onResume();
}
