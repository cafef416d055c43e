package com.valmenex.terminal.transport.mosh;

import com.valmenex.terminal.transport.core.base.LoggingTransport;
import com.valmenex.terminal.transport.core.base.ShellTransport;
import com.valmenex.terminal.transport.core.types.TerminalType;
import com.valmenex.terminal.transport.core.types.TransportType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * STAND-IN for the mosh client (the mosh protocol over UDP), which no served package provides.
 * It lets the app's mosh path run: it "connects" at once, shows one line saying that it stands
 * in for mosh, drops what is typed and ends when it is closed.
 */
public class MoshClientSessionTransport extends LoggingTransport implements ShellTransport {

    /** Posted when a mosh session is paused or resumed. */
    public static class OnPauseResumeMoshEvent {
    }

    private final String host;
    private final int port;
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile boolean connected;

    public MoshClientSessionTransport(String host, int port, String key) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void connect() {
        connected = true;
        log(INFO, "mosh stand-in for " + host + ":" + port);
    }

    @Override
    public InputStream getInputStream() {
        String line = "[mosh stand-in: mosh-server " + host + ":" + port + " answered; this build has no mosh client]\r\n";
        return new SequenceInputStream(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), new InputStream() {
            @Override
            public int read() throws InterruptedIOException {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                return -1;
            }
        });
    }

    @Override
    public void write(byte[] data) {
    }

    @Override
    public void setTerminalType(TerminalType terminalType) {
    }

    @Override
    public void disconnect() {
        connected = false;
        closed.countDown();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.MOSH;
    }
}
