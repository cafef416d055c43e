package com.valmenex.terminal.transport.common.api;

/**
 * A transport that only keeps forwarded ports open while it is connected.
 */
public interface PortForwardingTransport extends Transport {
    /** Describes the peer and the forwarded ports, e.g. "user@host:22 L 8080 -> db:5432". */
    String getConnectionInfo();
}
