/*
 * Knocks with one datagram of zero bytes, sent to the inherited port from a new socket on a free
 * local port that try-with-resources closes; unlike the TCP knock, a failed send is thrown to the
 * caller.
 */
package com.server.auditor.ssh.client.portforwarding;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Knocks by sending one empty UDP datagram to the port.
 */
public class UdpPortForwardRule extends PortForwardRule {

    public UdpPortForwardRule(int port) {
        super(port);
    }

    @Override
    public void knock(InetAddress host) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(new byte[0], 0, host, port));
        }
    }
}
