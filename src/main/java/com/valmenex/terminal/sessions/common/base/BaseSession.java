package com.valmenex.terminal.sessions.common.base;

import android.os.Handler;
import android.os.Looper;

import com.valmenex.terminal.sessions.Session;
import com.valmenex.terminal.transport.common.api.Transport;

/**
 * Runs a transport's connect on a thread of its own and reports on the main thread.
 */
public abstract class BaseSession implements Session {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Transport transport;
    protected volatile boolean connected;

    protected BaseSession(Transport transport) {
        this.transport = transport;
    }

    @Override
    public void connect() {
        new Thread(this::run, getClass().getSimpleName()).start();
    }

    /** The session's thread: connects the transport, then serves it until it ends. */
    protected abstract void run();

    /** Closes the transport off the caller's thread (closing may write to the network). */
    @Override
    public void disconnect() {
        connected = false;
        new Thread(transport::disconnect).start();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public Transport getTransport() {
        return transport;
    }

    protected void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
