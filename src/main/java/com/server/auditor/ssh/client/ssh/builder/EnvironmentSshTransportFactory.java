/*
 * Builds an SSH transport that also carries environment variables, a keep-alive flag and
 * forwarding options on top of the base builder's connection settings. buildTransport copies the
 * current field values into each new transport. Callers therefore set the environment, keep-alive
 * and forwarding flags first, and a later setter call affects only transports built afterwards.
 * The credential type selects the constructor arguments; charset, settings and these options are
 * then applied before the base configure step.
 */
package com.server.auditor.ssh.client.ssh.builder;

import com.valmenex.terminal.transport.common.api.ExtendedTransport;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.ssh.EnvironmentSshTransport;
import com.valmenex.terminal.transport.ssh.utils.charset.CharsetResolver;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;

import java.net.URI;
import java.util.Map;

public final class EnvironmentSshTransportFactory extends BaseTransportBuilder {
    /**
     * Stays null unless setEnvironment is called, and is handed to the transport as it is.
     */
    private Map<String, String> environment;
    /**
     * False until setKeepAlive is called; the two forwarding flags likewise stay false until
     * setForwardingFlags is called.
     */
    private boolean keepAlive;
    private boolean x11Forwarding;
    private boolean agentForwarding;

    public EnvironmentSshTransportFactory(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    @Override
    public Transport getTransport() {
        return buildTransport();
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * The argument order is agent first, then X11, which matches the order passed to the
     * transport's setForwarding.
     */
    public void setForwardingFlags(boolean agentForwarding, boolean x11Forwarding) {
        this.agentForwarding = agentForwarding;
        this.x11Forwarding = x11Forwarding;
    }

    public ExtendedTransport buildTransport() {
        EnvironmentSshTransport transport;
        // Key-based types add the stored key material and the password, while any other type
        // passes null key fields. Both branches also pass the base builder's keep-alive interval,
        // which is separate from the keepAlive flag applied later.
        switch (authentication.getType()) {
            case Key:
            case PasswordAndKey:
                SshKeyDBModel sshKey = authentication.getSshKey();
                transport = new EnvironmentSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), sshKey.getPublicKey(), sshKey.getPassphrase(), sshKey.getPrivateKey(),
                        proxy != null ? proxy.toJTEModel() : null, jumpHost != null ? jumpHost.toJTEModel() : null,
                        connectTimeout, compression, strictHostKey, tcpNoDelay, keepAliveInterval);
                break;
            case Password:
            default:
                transport = new EnvironmentSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy != null ? proxy.toJTEModel() : null,
                        jumpHost != null ? jumpHost.toJTEModel() : null, connectTimeout, compression,
                        strictHostKey, tcpNoDelay, keepAliveInterval);
        }

        transport.setCharset(CharsetResolver.resolve(encoding));
        transport.setSettings(AppServices.getInstance().getSettings());
        transport.setKeepAlive(keepAlive);
        transport.setForwarding(agentForwarding, x11Forwarding);
        transport.setEnvironment(environment);
        configure(transport);

        return transport;
    }
}
