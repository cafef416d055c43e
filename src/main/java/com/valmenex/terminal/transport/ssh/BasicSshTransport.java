/*
 * Runs an SSH shell channel with a pty on a session that ShellHistoryTransport sets up. The
 * openChannel hook sets up only shell channels: pty type and size, agent and X11 forwarding, and
 * environment variables encoded in the chosen charset. It takes the channel's streams before the
 * channel connects, and onChannelOpened keeps the channel so isConnected() can check it. write()
 * and getInputStream() use those streams.
 */
package com.valmenex.terminal.transport.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;
import com.valmenex.terminal.transport.common.api.BasicTransport;
import com.valmenex.terminal.transport.core.types.TerminalType;
import com.valmenex.terminal.transport.ssh.base.types.ChannelType;
import com.valmenex.terminal.transport.ssh.exec.ShellHistoryTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An SSH shell with a pty. OS type, login shell and history can be read over exec channels of the
 * same session (ShellHistoryTransport.fetchCommands).
 */
public class BasicSshTransport extends ShellHistoryTransport implements BasicTransport {

    /**
     * Used as the pty type the next time a shell channel is opened.
     */
    protected String terminalType = TerminalType.XTERM_256COLOR.getName();
    /**
     * Encodes only environment variable names and values, not the terminal data.
     */
    private Charset charset = StandardCharsets.UTF_8;
    private ChannelShell shell;
    private InputStream input;
    private OutputStream output;

    /**
     * The key arguments are in the builders' order: public key, passphrase, private key.
     */
    public BasicSshTransport(String host, int port, String username, String password, String publicKey,
                             String passphrase, String privateKey, HostAppModel proxy, HostAppModel jumpHost,
                             int timeout, int compression, boolean strictHostKey, boolean tcpNoDelay) {
        // The public constructor always passes a keep-alive interval of 0.
        this(host, port, username, password, publicKey, passphrase, privateKey, proxy, jumpHost, timeout,
                compression, strictHostKey, tcpNoDelay, 0);
    }

    protected BasicSshTransport(String host, int port, String username, String password, String publicKey,
                                String passphrase, String privateKey, HostAppModel proxy, HostAppModel jumpHost,
                                int timeout, int compression, boolean strictHostKey, boolean tcpNoDelay,
                                int keepAliveInterval) {
        // The superclass gets the private key and passphrase in its own order, a null in the next
        // place, and the public key wrapped in SshCredentials.
        super(host, port, username, password, privateKey, passphrase, null, new SshCredentials(publicKey),
                new SshConfig(proxy, jumpHost, strictHostKey, tcpNoDelay), timeout, compression,
                keepAliveInterval, ChannelType.Shell);
    }

    /** The charset environment variables are sent in. */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    @Override
    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType.getName();
    }

    @Override
    protected Channel openChannel(Session session, ChannelType type) {
        Channel channel = super.openChannel(session, type);
        // Other channel types, such as the exec channels used for history, are returned unchanged.
        if (type == ChannelType.Shell && channel != null) {
            ChannelShell shell = (ChannelShell) channel;
            // Starts at 80 columns by 24 rows, with the pixel size left at 0.
            shell.setPtyType(terminalType, 80, 24, 0, 0);
            shell.setAgentForwarding(config.isAgentForwarding());
            shell.setXForwarding(config.isX11Forwarding());
            Map<String, String> environment = config.getEnvironment();
            if (environment != null) {
                for (Map.Entry<String, String> variable : environment.entrySet()) {
                    shell.setEnv(variable.getKey().getBytes(charset), variable.getValue().getBytes(charset));
                }
            }
            try {
                // Taken before connect so that the first output (banner, prompt) is kept.
                input = shell.getInputStream();
                output = shell.getOutputStream();
            } catch (IOException e) {
                fail(e);
                // Returns null after recording the error, instead of a channel whose streams are
                // missing.
                return null;
            }
        }
        return channel;
    }

    @Override
    protected void onChannelOpened(Channel channel, ChannelType type) {
        // Keeps the shell so that isConnected() can check the channel as well as the session.
        shell = (ChannelShell) channel;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public void write(byte[] data) throws IOException {
        output.write(data);
        // Flushes each write so that keystrokes go out at once.
        output.flush();
    }

    @Override
    public boolean isConnected() {
        // Needs both the session (super) and the shell channel to be up.
        return super.isConnected() && shell != null && shell.isConnected();
    }
}
