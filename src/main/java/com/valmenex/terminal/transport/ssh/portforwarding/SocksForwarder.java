/*
 * Listens on a local address and, for each client, runs a minimal SOCKS5 handshake. It then opens
 * a direct-tcpip channel on the SSH session to the requested host and port and copies bytes both
 * ways until one side ends. The constructor starts the accept loop on its own thread at once. Each
 * client gets one thread for the handshake and the copy toward the client, plus one for the copy
 * toward the server. close stops accepting, while open connections carry on.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;
import com.valmenex.terminal.utils.StreamUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Dynamic forwarding: a SOCKS5 server (no authentication, CONNECT only) whose connections leave
 * through direct-tcpip channels of the session.
 */
public final class SocksForwarder implements Runnable, Closeable {
    /**
     * Fixed replies, sent once the channel connects or when a request is refused.
     */
    private static final byte[] SUCCEEDED = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    private static final byte[] REFUSED = {5, 5, 0, 1, 0, 0, 0, 0, 0, 0};

    private final Session session;
    private final ServerSocket server;

    public SocksForwarder(Session session, String boundAddress, int port) throws IOException {
        this.session = session;
        // Binding happens here, so a port already in use fails the constructor with an
        // IOException.
        server = new ServerSocket(port, 50, InetAddress.getByName(boundAddress));
        new Thread(this, "socks-forwarder").start();
    }

    @Override
    public void run() {
        // close makes accept throw, which returns from this loop.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.read() != 5) {
                throw new IOException("not a SOCKS5 client");
            }
            // The client's offered methods are skipped, and the reply always selects no
            // authentication.
            in.skipBytes(in.read());
            out.write(new byte[]{5, 0});
            byte[] request = new byte[4];
            in.readFully(request);
            // The fourth header byte gives the address form: type 4 reads 16 bytes (IPv6), type 3
            // reads a length byte and then that many name bytes, and any other type reads 4 bytes
            // (IPv4).
            byte[] address = new byte[request[3] == 4 ? 16 : request[3] == 3 ? in.read() : 4];
            in.readFully(address);
            String host = request[3] == 3 ? new String(address, StandardCharsets.US_ASCII)
                    : InetAddress.getByAddress(address).getHostAddress();
            int port = in.readUnsignedShort();
            // Other commands are refused only after the whole request has been read.
            if (request[1] != 1) {
                out.write(REFUSED);
                throw new IOException("only CONNECT is served");
            }
            ChannelDirectTCPIP channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            channel.setHost(host);
            channel.setPort(port);
            InputStream fromRemote = channel.getInputStream();
            OutputStream toRemote = channel.getOutputStream();
            try {
                // A failed channel connect still answers the client before the exception ends
                // serve and closes the socket.
                channel.connect(10000);
            } catch (Exception e) {
                out.write(REFUSED);
                throw e;
            }
            out.write(SUCCEEDED);
            // The copy toward the server runs on a new thread, while this thread copies toward the
            // client and then closes it.
            new Thread(() -> pump(in, toRemote, channel)).start();
            pump(fromRemote, out, channel);
        } catch (Exception ignored) {
        }
        StreamUtils.closeQuietly(client);
    }

    private static void pump(InputStream from, OutputStream to, Channel channel) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.read(buffer)) != -1; ) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
        }
        // Whichever copy ends first disconnects the shared channel.
        channel.disconnect();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
