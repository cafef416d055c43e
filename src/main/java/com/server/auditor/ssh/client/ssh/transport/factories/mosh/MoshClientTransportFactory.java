package com.server.auditor.ssh.client.ssh.transport.factories.mosh;

import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;

/**
 * Gives the mosh client transport for the port and session key that mosh-server answered with.
 * The charset is applied by the session (TerminalSessionBuilder).
 */
public final class MoshClientTransportFactory extends BaseTransportBuilder {
    private final String host;
    private final int port;
    private final String key;

    public MoshClientTransportFactory(String host, String port, String key, String charset) {
        this.host = host;
        this.port = Integer.parseInt(port);
        this.key = key;
    }

    @Override
    public Transport getTransport() {
        return new MoshClientSessionTransport(host, port, key);
    }
}
