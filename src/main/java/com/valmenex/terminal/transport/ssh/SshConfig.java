package com.valmenex.terminal.transport.ssh;

import java.util.Map;

/**
 * Connection options of one SSH transport. TCP_NODELAY is always on: JSch sets it on every socket
 * it opens, so tcpNoDelay is kept only as given.
 */
public class SshConfig {
    private final HostAppModel proxy;
    private final HostAppModel jumpHost;
    private final boolean strictHostKey;
    private final boolean tcpNoDelay;
    private boolean keepAlive;
    private boolean agentForwarding;
    private boolean x11Forwarding;
    private Map<String, String> environment;

    /**
     * @param proxy an HTTP or SOCKS proxy (HostAppModel type "http", "socks4" or "socks5"), or null
     * @param jumpHost an SSH host the connection goes through (after the hosts it is reached
     *                 through, HostAppModel.getJumpHost), or null
     * @param strictHostKey unknown host keys are asked about through the UserInfo (refused without
     *                      one); false accepts any host key
     */
    public SshConfig(HostAppModel proxy, HostAppModel jumpHost, boolean strictHostKey, boolean tcpNoDelay) {
        this.proxy = proxy;
        this.jumpHost = jumpHost;
        this.strictHostKey = strictHostKey;
        this.tcpNoDelay = tcpNoDelay;
    }

    public HostAppModel getProxy() {
        return proxy;
    }

    public HostAppModel getJumpHost() {
        return jumpHost;
    }

    public boolean isStrictHostKey() {
        return strictHostKey;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isAgentForwarding() {
        return agentForwarding;
    }

    public boolean isX11Forwarding() {
        return x11Forwarding;
    }

    void setForwarding(boolean agentForwarding, boolean x11Forwarding) {
        this.agentForwarding = agentForwarding;
        this.x11Forwarding = x11Forwarding;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }
}
