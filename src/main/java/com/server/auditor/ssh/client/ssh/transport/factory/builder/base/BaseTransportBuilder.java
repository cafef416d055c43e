package com.server.auditor.ssh.client.ssh.transport.factory.builder.base;

import com.jcraft.jsch.UserInfo;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.ssh.base.transport.SshTransport;

import java.io.File;
import java.net.URI;

/**
 * Gives the transport a session runs on. The SSH builders also carry the connection settings
 * (timeouts in seconds, compression level, keep-alive, charset, proxy, jump host, prompts), which
 * each build passes to the transport it makes. An unknown host key is asked about through the
 * prompts, and an accepted one kept in the app's known_hosts file.
 */
public abstract class BaseTransportBuilder {
    protected final URI uri;
    protected final Authentication authentication;
    protected ProxyDBModel proxy;
    protected ChainingHost jumpHost;
    protected int connectTimeout;
    protected int compression;
    protected boolean strictHostKey = true;
    protected boolean tcpNoDelay = true;
    protected String encoding;
    protected int keepAliveInterval;
    private int serverAliveCountMax;
    private UserInfo userInfo;

    protected BaseTransportBuilder() {
        this(null, null);
    }

    protected BaseTransportBuilder(URI uri, Authentication authentication) {
        this.uri = uri;
        this.authentication = authentication;
    }

    public abstract Transport getTransport();

    public void setCharset(String encoding) {
        this.encoding = encoding;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setCompressionLevel(int compression) {
        this.compression = compression;
    }

    public void setServerAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setServerAliveCountMax(int serverAliveCountMax) {
        this.serverAliveCountMax = serverAliveCountMax;
    }

    /** The prompts (passwords, passphrases, host keys) of the transport go to this UserInfo. */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setProxy(ProxyDBModel proxy) {
        this.proxy = proxy;
    }

    public void setChainHosts(ChainingHost chainHosts) {
        this.jumpHost = chainHosts;
    }

    /** Hands the settings that have no constructor argument to a built SSH transport. */
    protected void configure(SshTransport transport) {
        transport.setUserInfo(userInfo);
        transport.setServerAliveCountMax(serverAliveCountMax);
        transport.setKnownHosts(new File(AppServices.getInstance().getContext().getFilesDir(), "known_hosts"));
    }
}
