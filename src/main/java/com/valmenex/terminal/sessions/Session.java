package com.valmenex.terminal.sessions;

import com.valmenex.terminal.transport.common.api.Transport;

/**
 * A connection the app keeps open. connect() returns at once; the transport's I/O runs on the
 * session's own threads and the outcome reaches the session's listener on the main thread.
 */
public interface Session {
    void connect();

    void disconnect();

    boolean isConnected();

    Transport getTransport();
}
