package com.server.auditor.ssh.client.ssh.sessions.factory;

import com.server.auditor.ssh.client.session.service.SessionRegistry;
import com.server.auditor.ssh.client.ssh.builder.PortForwardingSshFactory;
import com.valmenex.terminal.sessions.PortForwardingSession;

/**
 * Makes the port forwarding session of a rule id from its transport factory and registers it,
 * unconnected, under that id.
 */
public class SshSessionFactory {
    private final long id;
    private final SessionRegistry registry;
    private final PortForwardingSshFactory factory;

    public SshSessionFactory(long id, SessionRegistry registry, PortForwardingSshFactory factory) {
        this.id = id;
        this.registry = registry;
        this.factory = factory;
    }

    public PortForwardingSession create() {
        PortForwardingSession session = new PortForwardingSession(factory.buildTransport());
        registry.addPortForwarding(id, session);
        return session;
    }
}
