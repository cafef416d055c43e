/*
 * Supplies a placeholder transport for a mosh session while mosh-server is started over SSH. Its
 * input stream gives one fixed line and then blocks the reader until disconnect opens a one-shot
 * latch; after that, reads return end of stream. connect, write and setTerminalType do nothing, so
 * typed input is dropped.
 */
package com.server.auditor.ssh.client.ssh.transport.factories.mosh;

import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;
import com.valmenex.terminal.transport.common.api.Transport;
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
 * The terminal that stands for a mosh session while mosh-server is started over SSH: it only
 * says so, takes no input and ends when it is closed.
 */
public final class MoshStubTransportFactory extends BaseTransportBuilder {

    @Override
    public Transport getTransport() {
        // Each call makes a new stub with its own latch, so closing one stub does not end another.
        return new StubTransport("Starting mosh-server...\r\n");
    }

    /** A terminal that shows one line, takes no input and ends when it is closed. */
    public static class StubTransport extends LoggingTransport implements ShellTransport {
        /**
         * Starts at 1. disconnect counts it down to 0 once, and further calls change nothing;
         * isConnected reads the count.
         */
        private final CountDownLatch closed = new CountDownLatch(1);
        private final String line;

        public StubTransport(String line) {
            this.line = line;
        }

        @Override
        public void connect() {
        }

        @Override
        public InputStream getInputStream() {
            // A new stream on each call: the line's UTF-8 bytes first, then a part that waits on
            // the latch.
            return new SequenceInputStream(new ByteArrayInputStream(
                    line.getBytes(StandardCharsets.UTF_8)), new InputStream() {
                @Override
                public int read() throws InterruptedIOException {
                    try {
                        // Blocks the reading thread until disconnect. An interrupt is turned into
                        // InterruptedIOException, because read may throw only IOException types.
                        closed.await();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    // End of stream. Once the latch is open, every read returns at once, so the
                    // session sees the terminal end.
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
            // Releases every reader blocked in read, including any from earlier streams.
            closed.countDown();
        }

        @Override
        public boolean isConnected() {
            // True from construction until disconnect. connect does not change it.
            return closed.getCount() > 0;
        }

        @Override
        public TransportType getTransportType() {
            // Reports MOSH, so the stub is handled as a mosh transport while it stands in.
            return TransportType.MOSH;
        }
    }
}
