package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.common.api.ExtendedTransport;

import java.util.Map;

/**
 * An SSH shell that also sends environment variables, keeps the connection alive (keep-alive
 * messages every keepAliveInterval seconds, TCP keep-alive with setKeepAlive) and asks for agent
 * and X11 forwarding.
 */
public class EnvironmentSshTransport extends BasicSshTransport implements ExtendedTransport {

    public EnvironmentSshTransport(String host, int port, String username, String password, String publicKey,
                                   String passphrase, String privateKey, HostAppModel proxy, HostAppModel jumpHost,
                                   int timeout, int compression, boolean strictHostKey, boolean tcpNoDelay,
                                   int keepAliveInterval) {
        super(host, port, username, password, publicKey, passphrase, privateKey, proxy, jumpHost, timeout,
                compression, strictHostKey, tcpNoDelay, keepAliveInterval);
    }

    public void setKeepAlive(boolean keepAlive) {
        config.setKeepAlive(keepAlive);
    }

    public void setForwarding(boolean agentForwarding, boolean x11Forwarding) {
        config.setForwarding(agentForwarding, x11Forwarding);
    }

    /** Null sends none. */
    public void setEnvironment(Map<String, String> environment) {
        config.setEnvironment(environment);
    }
}
