package com.server.auditor.ssh.client.portforwarding;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One step of a port knocking sequence ("8080", "53:UDP", "9000:P").
 */
public abstract class PortForwardRule {
    protected final int port;

    protected PortForwardRule(int port) {
        this.port = port;
    }

    public abstract void knock(InetAddress host) throws IOException, InterruptedException;
}
