package com.valmenex.terminal.transport.common.api;

import com.valmenex.terminal.transport.core.types.TransportType;

/**
 * A connection to one peer. connect() blocks until the peer is reached, so callers run it off
 * the main thread.
 */
public interface Transport {
    void connect() throws Exception;

    void disconnect();

    boolean isConnected();

    TransportType getTransportType();
}
