package com.server.auditor.ssh.client.portforwarding;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;

/**
 * Knocks a sequence of ports on a host, in order, off the main thread, then tells the listener on
 * the main thread (also when a knock failed: the connection that follows reports the host's state).
 */
public class PortForwarder {

    public interface PortForwardListener {
        void onFinished();
    }

    private final String host;

    public PortForwarder(String host) {
        this.host = host;
    }

    public void start(PortForwardListener listener, PortForwardRule[] rules) {
        new Thread(() -> {
            try {
                InetAddress address = InetAddress.getByName(host);
                for (PortForwardRule rule : rules) {
                    rule.knock(address);
                }
            } catch (Exception ignored) {
                // the knocks are done as far as they went
            }
            new Handler(Looper.getMainLooper()).post(listener::onFinished);
        }, "PortForwarder").start();
    }
}
