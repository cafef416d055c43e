package com.server.auditor.ssh.client.portforwarding;

import java.net.InetAddress;

/**
 * A "P" step: a pause of that many milliseconds between knocks (the snippet list shows "9000:P"
 * as "pause: 9000ms").
 */
public class ProtocolPortForwardRule extends PortForwardRule {

    public ProtocolPortForwardRule(int milliseconds) {
        super(milliseconds);
    }

    @Override
    public void knock(InetAddress host) throws InterruptedException {
        Thread.sleep(port);
    }
}
