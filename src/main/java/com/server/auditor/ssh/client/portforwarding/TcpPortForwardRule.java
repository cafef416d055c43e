package com.server.auditor.ssh.client.portforwarding;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Knocks by opening a TCP connection to the port; a refused or unanswered knock still counts.
 */
public class TcpPortForwardRule extends PortForwardRule {
    private static final int TIMEOUT_MS = 500;

    public TcpPortForwardRule(int port) {
        super(port);
    }

    @Override
    public void knock(InetAddress host) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        } catch (IOException ignored) {
            // a closed port is what a knock usually meets
        }
    }
}
