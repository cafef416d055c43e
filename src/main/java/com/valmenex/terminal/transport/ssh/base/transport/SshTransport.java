/*
 * Builds and connects a JSch session to the target. The connection goes directly, through an HTTP
 * or SOCKS proxy, or through a chain of jump hosts that each forward a local port to the next, and
 * then the main channel for the ChannelType is opened. Subclasses plug in through hooks that
 * connect calls in a fixed order: onConnecting, onSessionConnected, onChannelTypeChanged, and
 * onChannelOpened for non-Exec types. onDisconnected runs on every disconnect, including the one
 * after a failed connect. The UserInfo, known hosts, settings and alive-count setters only affect
 * sessions created after they are called, so they belong before connect.
 */
package com.valmenex.terminal.transport.ssh.base.transport;

import android.text.TextUtils;
import android.util.Base64;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.core.base.LoggingTransport;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.SshConfig;
import com.valmenex.terminal.transport.ssh.SshCredentials;
import com.valmenex.terminal.transport.ssh.base.types.ChannelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The JSch base of every SSH transport: it connects a session (password, key with passphrase,
 * proxy, jump hosts, compression, keep-alive, host key policy, timeouts), opens the main channel
 * of its ChannelType and tells the subclass through the hooks.
 */
public abstract class SshTransport extends LoggingTransport implements Transport {

    /**
     * Set during connect and not cleared by disconnect, so isConnected asks JSch instead of only
     * testing for null.
     */
    protected Session session;

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String privateKey;
    private final String passphrase;
    private final String hostKey;
    private final SshCredentials credentials;
    protected final SshConfig config;
    private final int timeout;
    private final int compression;
    private final int heartbeat;
    private final ChannelType channelType;

    /**
     * Kept with the hop nearest the target first, because each hop is inserted at index 0 after
     * the hops before it; disconnect therefore closes hops from the target end back to the first
     * hop.
     */
    private final List<Session> jumpSessions = new CopyOnWriteArrayList<>();
    private UserInfo userInfo;
    private File knownHosts;
    private Properties settings;
    /**
     * 0 leaves JSch's own count in place; only positive values are passed on.
     */
    private int serverAliveCountMax;

    /**
     * @param privateKey the private key text, or null for password authentication
     * @param passphrase the key's passphrase; null asks the UserInfo when the key is encrypted
     * @param hostKey the server's known public host key (base64, as in known_hosts), or null
     * @param timeout connect timeout in seconds (0: none)
     * @param compression zlib level 1..9, 0 for none
     * @param heartbeat keep-alive message interval in seconds (0: none)
     */
    public SshTransport(String host, int port, String username, String password, String privateKey,
                        String passphrase, String hostKey, SshCredentials credentials, SshConfig config,
                        int timeout, int compression, int heartbeat, ChannelType channelType) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.hostKey = hostKey;
        this.credentials = credentials;
        // With no config given there is no proxy or jump host, and host keys are not checked.
        this.config = config != null ? config : new SshConfig(null, null, false, true);
        this.timeout = timeout;
        this.compression = compression;
        this.heartbeat = heartbeat;
        this.channelType = channelType;
    }

    /** Prompts (password, passphrase, keyboard-interactive, host key) go to this UserInfo. */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** Host keys are looked up in, and accepted ones added to, this known_hosts file. */
    public void setKnownHosts(File knownHosts) {
        this.knownHosts = knownHosts;
    }

    /** JSch configuration entries (e.g. "kex", "cipher.s2c") that override the defaults. */
    public void setSettings(Properties settings) {
        this.settings = settings;
    }

    /** Unanswered keep-alive messages before the connection counts as lost (JSch's default: 1). */
    public void setServerAliveCountMax(int serverAliveCountMax) {
        this.serverAliveCountMax = serverAliveCountMax;
    }

    @Override
    public void connect() throws Exception {
        try {
            onConnecting();
            String targetHost = host;
            int targetPort = port;
            HostAppModel jump = config.getJumpHost();
            if (jump != null) {
                targetPort = forward(jump, host, port);
                targetHost = "127.0.0.1";
            }
            log(INFO, "Connecting to " + getConnectionInfo());
            // A proxy only applies to the first connection made: to the target when there is no
            // jump host, otherwise to the first hop inside forward.
            session = createSession(targetHost, targetPort, username, password, privateKey,
                    credentials != null ? credentials.getPublicKey() : null, passphrase,
                    jump == null ? config.getProxy() : null);
            String name = hostKeyName(host, port);
            if (jump != null) {
                session.setHostKeyAlias(name);
            }
            // A supplied key is added to the repository before the handshake so the server's key
            // is matched against it; Android's Base64 throws IllegalArgumentException on bad
            // input, which the catch below handles like any other failure.
            if (!TextUtils.isEmpty(hostKey)) {
                session.getHostKeyRepository().add(new HostKey(name, Base64.decode(hostKey, Base64.DEFAULT)), userInfo);
            }
            // Timeouts are kept in seconds and converted to milliseconds here.
            session.connect(timeout * 1000);
            log(INFO, "Authenticated as " + username);
            // Runs before any channel opens, so subclasses can set up forwards or other work on
            // the bare session.
            onSessionConnected(session);
            onChannelTypeChanged(channelType);
            // Exec channels are opened per command, so connect opens none for them.
            if (channelType != ChannelType.Exec) {
                Channel channel = openChannel(session, channelType);
                // openChannel has already reported the cause through fail; this throw turns the
                // null into an aborted connect.
                if (channel == null) {
                    throw new JSchException(getErrorMessage());
                }
                channel.connect(timeout * 1000);
                onChannelOpened(channel, channelType);
            }
        } catch (Exception e) {
            // Any failure closes the target session and every jump session opened so far, then
            // rethrows the original exception.
            fail(e);
            disconnect();
            throw e;
        }
    }

    /** Named as JSch names a host it connects to directly: "[host]:port" off port 22. */
    private static String hostKeyName(String host, int port) {
        return port == 22 ? host : "[" + host + "]:" + port;
    }

    /**
     * Connects the jump host, through the hops before it (first hop first), and forwards a local
     * port through it to toHost:toPort; returns that port.
     */
    private int forward(HostAppModel jump, String toHost, int toPort) throws Exception {
        HostAppModel before = jump.getJumpHost();
        int jumpPort = before != null ? forward(before, jump.getHost(), jump.getPort()) : jump.getPort();
        log(INFO, "Connecting to jump host " + jump);
        Session hop = createSession(before != null ? "127.0.0.1" : jump.getHost(), jumpPort, jump.getUsername(),
                jump.getPassword(), jump.getPrivateKey(), jump.getPublicKey(), jump.getPassphrase(),
                before != null ? null : config.getProxy());
        // A hop reached over a forwarded port keeps its own host key name, as the target does in
        // connect.
        if (before != null) {
            hop.setHostKeyAlias(hostKeyName(jump.getHost(), jump.getPort()));
        }
        // Added before connecting, so a hop that fails to connect is still disconnected by the
        // cleanup in connect.
        jumpSessions.add(0, hop);
        hop.connect(timeout * 1000);
        // Port 0 lets the system pick a free local port, and JSch returns the port it actually
        // bound.
        return hop.setPortForwardingL("127.0.0.1", 0, toHost, toPort);
    }

    private Session createSession(String host, int port, String username, String password,
                                  String privateKey, String publicKey, String passphrase,
                                  HostAppModel proxy) throws JSchException, IOException {
        // A new JSch per session keeps each hop's identity apart from the others.
        JSch jsch = new JSch();
        if (knownHosts != null) {
            // JSch asks before it writes to a file that does not exist yet
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
        }
        jsch.setInstanceLogger(new Logger() {
            @Override
            public boolean isEnabled(int level) {
                return level >= INFO;
            }

            @Override
            public void log(int level, String message) {
                SshTransport.this.log(level, message);
            }
        });
        if (!TextUtils.isEmpty(privateKey)) {
            // The identity name is only a label; the public key and passphrase may be absent, and
            // bytes passes empty ones as null.
            jsch.addIdentity(username + "@" + host, bytes(privateKey), bytes(publicKey), bytes(passphrase));
        }
        Session s = jsch.getSession(username, host, port);
        if (!TextUtils.isEmpty(password)) {
            s.setPassword(password);
        }
        s.setUserInfo(userInfo);
        // "ask" sends unknown or changed keys to the UserInfo, while "no" accepts any key.
        s.setConfig("StrictHostKeyChecking", config.isStrictHostKey() ? "ask" : "no");
        s.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
        // When compression is requested, zlib is offered both ways with none as a fallback; the
        // level is the constructor's value.
        if (compression > 0) {
            s.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
            s.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
            s.setConfig("compression_level", String.valueOf(compression));
        }
        // Applied after the defaults above, so these entries can override any of them, host key
        // checking included.
        if (settings != null) {
            s.setConfig(settings);
        }
        if (heartbeat > 0) {
            s.setServerAliveInterval(heartbeat * 1000);
        }
        if (serverAliveCountMax > 0) {
            s.setServerAliveCountMax(serverAliveCountMax);
        }
        // Through a proxy the keep-alive socket factory is not used, so TCP keep-alive is only set
        // on direct connections.
        if (proxy != null) {
            s.setProxy(createProxy(proxy));
        } else if (config.isKeepAlive()) {
            s.setSocketFactory(new KeepAliveSocketFactory(timeout * 1000));
        }
        return s;
    }

    private static com.jcraft.jsch.Proxy createProxy(HostAppModel proxy) {
        String type = proxy.getType() == null ? "" : proxy.getType().toLowerCase();
        // "socks4" is tested first because the broader "socks" prefix also matches it; other socks
        // types get SOCKS5, and every remaining type, null included, gets HTTP.
        if (type.startsWith("socks4")) {
            ProxySOCKS4 socks4 = new ProxySOCKS4(proxy.getHost(), proxy.getPort());
            socks4.setUserPasswd(proxy.getUsername(), proxy.getPassword());
            return socks4;
        } else if (type.startsWith("socks")) {
            ProxySOCKS5 socks5 = new ProxySOCKS5(proxy.getHost(), proxy.getPort());
            socks5.setUserPasswd(proxy.getUsername(), proxy.getPassword());
            return socks5;
        }
        ProxyHTTP http = new ProxyHTTP(proxy.getHost(), proxy.getPort());
        if (proxy.getUsername() != null) {
            http.setUserPasswd(proxy.getUsername(), proxy.getPassword());
        }
        return http;
    }

    private static byte[] bytes(String s) {
        // Null for null or empty input, so JSch treats the item as absent rather than as empty key
        // material.
        return TextUtils.isEmpty(s) ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A new, unconnected channel of the given type on the session, or null (logged) when the
     * session refuses it.
     */
    protected Channel openChannel(Session session, ChannelType type) {
        try {
            return session.openChannel(type.getJschName());
        } catch (JSchException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    @Override
    public void disconnect() {
        // Also runs after a connect that failed before the session was created; clearing the list
        // keeps a later connect from touching old hops.
        if (session != null) {
            session.disconnect();
        }
        for (Session hop : jumpSessions) {
            hop.disconnect();
        }
        jumpSessions.clear();
        onDisconnected();
    }

    @Override
    public boolean isConnected() {
        // Only the target session is checked; jump sessions are not.
        return session != null && session.isConnected();
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.SSH;
    }

    public String getConnectionInfo() {
        return username + "@" + host + ":" + port;
    }

    protected abstract void onConnecting() throws JSchException;

    protected void onSessionConnected(Session session) throws IOException {
    }

    protected abstract void onChannelOpened(Channel channel, ChannelType type) throws IOException;

    protected abstract void onChannelTypeChanged(ChannelType type);

    protected abstract void onDisconnected();

    /** Direct sockets with TCP keep-alive on. */
    private static final class KeepAliveSocketFactory implements SocketFactory {
        private final int timeoutMs;

        KeepAliveSocketFactory(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // The socket is created unconnected so keep-alive is on before the connect, which then
            // uses the transport's timeout.
            Socket socket = new Socket();
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return socket;
        }

        @Override
        public InputStream getInputStream(Socket socket) throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream(Socket socket) throws IOException {
            return socket.getOutputStream();
        }
    }
}
