package com.server.auditor.ssh.client.ssh.transport.factories.telnet;

import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.telnet.TelnetTransport;

/**
 * Gives a telnet transport to the host; it logs in with the identity's username and password
 * when the peer asks. The charset is applied by the session (TerminalSessionBuilder).
 */
public final class TelnetTransportProvider extends BaseTransportBuilder {
    private final String host;
    private final int port;
    private final TelnetIdentity identity;
    private final String terminalType;

    public TelnetTransportProvider(String host, String port, TelnetIdentity identity, String terminalType,
                                   String charset) {
        this.host = host;
        this.port = Integer.parseInt(port);
        this.identity = identity;
        this.terminalType = terminalType;
    }

    @Override
    public Transport getTransport() {
        return new TelnetTransport(host, port, identity != null ? identity.getUsername() : null,
                identity != null ? identity.getPassword() : null, terminalType);
    }
}
