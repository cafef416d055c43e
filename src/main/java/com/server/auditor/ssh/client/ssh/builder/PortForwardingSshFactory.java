/*
 * Builds an SSH transport that applies one port-forwarding rule, using the host, port and
 * credentials from the URI and authentication. Unlike the other SSH builders here, its constructor
 * takes no proxy or jump host, and no charset is set. buildTransport reads the rule field when it
 * runs. A rule set afterwards therefore does not reach transports already built.
 */
package com.server.auditor.ssh.client.ssh.builder;

import com.valmenex.terminal.transport.common.api.PortForwardingTransport;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.ssh.PortForwardingSshTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;

import java.net.URI;

public final class PortForwardingSshFactory extends BaseTransportBuilder {

    /**
     * Null until setForwardingRule is called, and passed to the transport as it is.
     */
    private IPFRule forwardingRule;

    public PortForwardingSshFactory(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    @Override
    public Transport getTransport() {
        return buildTransport();
    }

    public void setForwardingRule(IPFRule forwardingRule) {
        this.forwardingRule = forwardingRule;
    }

    public PortForwardingTransport buildTransport() {
        PortForwardingSshTransport transport;
        // Key and PasswordAndKey pass the stored key's public key, passphrase and private key
        // together with the password. Password and any other type pass null for the three key
        // fields. The key branch dereferences the stored key, so these types expect one to be
        // present.
        switch (authentication.getType()) {
            case Key:
            case PasswordAndKey:
                SshKeyDBModel sshKey = authentication.getSshKey();
                transport = new PortForwardingSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), sshKey.getPublicKey(), sshKey.getPassphrase(), sshKey.getPrivateKey(),
                        connectTimeout, compression, strictHostKey, tcpNoDelay);
                break;
            case Password:
            default:
                transport = new PortForwardingSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null,
                        connectTimeout, compression, strictHostKey, tcpNoDelay);
        }

        transport.setForwardingRule(forwardingRule);
        transport.setSettings(AppServices.getInstance().getSettings());
        configure(transport);

        return transport;
    }
}
