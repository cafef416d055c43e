/*
 * Builds the full interactive SSH transport. The terminal type and a command result callback are
 * fixed at construction, and forwarding flags come through a setter. Each buildTransport call
 * creates a new transport from the current fields, so setForwardingFlags must come before it to
 * take effect. Unlike the basic and environment builders, it sets no charset on the transport.
 */
package com.server.auditor.ssh.client.ssh.builder;

import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.ssh.FullSshTransport;
import com.valmenex.terminal.transport.ssh.exec.CommandTask;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;

import java.net.URI;

public class SshTransportFactory extends BaseTransportBuilder {
    /**
     * Set only in the constructor and passed unchanged to every transport built.
     */
    private CommandTask.ResultCallback listener;
    private String terminalType;
    /**
     * Both forwarding flags stay false until setForwardingFlags is called.
     */
    private boolean x11Forwarding;
    private boolean agentForwarding;

    public SshTransportFactory(URI uri, Authentication authentication, String terminalType, CommandTask.ResultCallback listener) {
        super(uri, authentication);
        this.terminalType = terminalType;
        this.listener = listener;
    }

    @Override
    public Transport getTransport() {
        return buildTransport();
    }

    public void setForwardingFlags(boolean agentForwarding, boolean x11Forwarding) {
        this.agentForwarding = agentForwarding;
        this.x11Forwarding = x11Forwarding;
    }

    public FullSshTransport buildTransport() {
        FullSshTransport transport = null;
        // Key and PasswordAndKey pass key material and the password. There is no separate Password
        // label: the default branch covers Password and any other type, with null key fields.
        switch (authentication.getType()) {
            case Key:
            case PasswordAndKey:
                SshKeyDBModel sshKey = authentication.getSshKey();
                transport = new FullSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), sshKey.getPublicKey(), sshKey.getPassphrase(), sshKey.getPrivateKey(),
                        proxy != null ? proxy.toJTEModel() : null, jumpHost != null ? jumpHost.toJTEModel() : null, connectTimeout,
                        compression, strictHostKey, tcpNoDelay, terminalType, listener);
                break;
            default:
                transport = new FullSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy != null ? proxy.toJTEModel() : null,
                        jumpHost != null ? jumpHost.toJTEModel() : null, connectTimeout, compression,
                        strictHostKey, tcpNoDelay, terminalType, listener);
        }

        // Settings and forwarding flags are applied before the base configure step runs.
        transport.setSettings(AppServices.getInstance().getSettings());
        transport.setForwarding(agentForwarding, x11Forwarding);
        configure(transport);

        return transport;
    }
}
