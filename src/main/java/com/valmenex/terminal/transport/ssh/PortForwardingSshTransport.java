/*
 * Opens an SSH session with no shell or main channel and, once it is authenticated, installs the
 * single forwarding rule given by setForwardingRule. The rule's type prefix picks remote, dynamic
 * (SOCKS) or local forwarding. The base class drives it: onSessionConnected installs the forward,
 * and onDisconnected stops a SOCKS server if one was started; the other hooks do nothing. The rule
 * must be set before connect, because onSessionConnected reads it without a null check.
 */
package com.valmenex.terminal.transport.ssh;

import android.text.TextUtils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.valmenex.terminal.transport.common.api.PortForwardingTransport;
import com.valmenex.terminal.transport.ssh.base.transport.SshTransport;
import com.valmenex.terminal.transport.ssh.base.types.ChannelType;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.ssh.portforwarding.SocksForwarder;
import com.valmenex.terminal.utils.StreamUtils;

import java.io.IOException;

/**
 * An SSH connection with no shell that keeps one forwarding rule open while it is connected.
 */
public class PortForwardingSshTransport extends SshTransport implements PortForwardingTransport {

    private IPFRule rule;
    private SocksForwarder socksForwarder;

    public PortForwardingSshTransport(String host, int port, String username, String password, String publicKey,
                                      String passphrase, String privateKey, int timeout, int compression,
                                      boolean strictHostKey, boolean tcpNoDelay) {
        // ChannelType.Exec makes the base class open no main channel, and heartbeat 0 turns off
        // keep-alive messages; no proxy, jump host or known host key is passed.
        super(host, port, username, password, privateKey, passphrase, null, new SshCredentials(publicKey),
                new SshConfig(null, null, strictHostKey, tcpNoDelay), timeout, compression, 0, ChannelType.Exec);
    }

    public void setForwardingRule(IPFRule rule) {
        this.rule = rule;
    }

    @Override
    protected void onSessionConnected(Session session) throws IOException {
        // Matching is case-insensitive by prefix, so "Remote" and "remote port" both match; a null
        // or unrecognised type falls through to local forwarding.
        String type = rule.getType() == null ? "" : rule.getType().toLowerCase();
        // Binds to loopback unless the rule names an address.
        String bound = TextUtils.isEmpty(rule.getBoundAddress()) ? "127.0.0.1" : rule.getBoundAddress();
        try {
            if (type.startsWith("remote")) {
                session.setPortForwardingR(bound, rule.getRemotePort(), rule.getHost(), rule.getLocalPort());
            } else if (type.startsWith("dynamic")) {
                // The SOCKS server starts listening and serving at once, on its own thread, while
                // the session stays connected.
                socksForwarder = new SocksForwarder(session, bound, rule.getLocalPort());
            } else {
                session.setPortForwardingL(bound, rule.getLocalPort(), rule.getHost(), rule.getRemotePort());
            }
            log(INFO, "Forwarding " + describeRule());
        } catch (JSchException e) {
            // JSch failures are wrapped to fit the hook's signature; the base connect then logs
            // the failure, disconnects and rethrows.
            throw new IOException(e.getMessage(), e);
        }
    }

    private String describeRule() {
        return rule.getType() + " " + rule.getBoundAddress() + " " + rule.getLocalPort() + " "
                + rule.getHost() + " " + rule.getRemotePort();
    }

    @Override
    public String getConnectionInfo() {
        return super.getConnectionInfo() + (rule != null ? " " + describeRule() : "");
    }

    @Override
    protected void onConnecting() {
    }

    @Override
    protected void onChannelOpened(Channel channel, ChannelType type) {
    }

    @Override
    protected void onChannelTypeChanged(ChannelType type) {
    }

    @Override
    protected void onDisconnected() {
        // Stops the SOCKS listener when dynamic forwarding was used; for local and remote rules
        // the field is null.
        StreamUtils.closeQuietly(socksForwarder);
        socksForwarder = null;
    }
}
