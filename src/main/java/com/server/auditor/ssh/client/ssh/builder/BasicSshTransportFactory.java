/*
 * Builds a plain SSH transport from a URI and stored credentials, using connection options held by
 * the base builder. getTransport and buildTransport return the same result, and each call creates
 * a fresh transport. The credential type picks one of two constructor calls; charset, app settings
 * and the base configure step are then applied in that order.
 */
package com.server.auditor.ssh.client.ssh.builder;

import com.valmenex.terminal.transport.common.api.BasicTransport;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.ssh.BasicSshTransport;
import com.valmenex.terminal.transport.ssh.utils.charset.CharsetResolver;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;

import java.net.URI;

public final class BasicSshTransportFactory extends BaseTransportBuilder {
    public BasicSshTransportFactory(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    @Override
    public Transport getTransport() {
        return buildTransport();
    }

    public BasicTransport buildTransport() {
        BasicSshTransport transport;
        // Key and PasswordAndKey pass the stored key's public key, passphrase and private key
        // along with the password. Every other type, Password included, passes null for all three
        // key fields. The key branch reads the key directly, so these two types expect getSshKey
        // to return one.
        switch (authentication.getType()) {
            case Key:
            case PasswordAndKey:
                SshKeyDBModel sshKey = authentication.getSshKey();
                // Proxy and jump host are each passed as null when unset rather than converted.
                transport = new BasicSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), sshKey.getPublicKey(), sshKey.getPassphrase(), sshKey.getPrivateKey(),
                        proxy != null ? proxy.toJTEModel() : null, jumpHost != null ? jumpHost.toJTEModel() : null,
                        connectTimeout, compression, strictHostKey, tcpNoDelay);
                break;
            case Password:
            default:
                transport = new BasicSshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy != null ? proxy.toJTEModel() : null,
                        jumpHost != null ? jumpHost.toJTEModel() : null, connectTimeout, compression,
                        strictHostKey, tcpNoDelay);
        }

        transport.setCharset(CharsetResolver.resolve(encoding));
        transport.setSettings(AppServices.getInstance().getSettings());
        configure(transport);

        return transport;
    }
}
