/*
 * Connects to a telnet server, negotiating terminal type, echo and suppress-go-ahead, and hands
 * out the server's stream with an optional auto-login layer. connect must run before
 * getInputStream or write, since both use the client and output it sets. The caller's reads drive
 * the login: the wrapper watches recent text for the prompts and writes each answer straight to
 * the output. write turns the user's line ends into CR LF.
 */
package com.valmenex.terminal.transport.telnet;

import android.text.TextUtils;

import com.valmenex.terminal.transport.core.base.LoggingTransport;
import com.valmenex.terminal.transport.core.base.ShellTransport;
import com.valmenex.terminal.transport.core.types.TerminalType;
import com.valmenex.terminal.transport.core.types.TransportType;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A telnet connection (commons-net). With a username it logs in by itself: it answers the first
 * "login:" (or "username:") prompt with it and the next "password:" prompt with the password.
 */
public class TelnetTransport extends LoggingTransport implements ShellTransport {

    /**
     * Applies only to establishing the connection.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private String terminalType;
    private TelnetClient client;
    private OutputStream output;
    /**
     * Carries a trailing CR from one write call to the next, so a CR LF split across two calls
     * still gives one line end.
     */
    private boolean lastWasCarriageReturn;

    public TelnetTransport(String host, int port, String username, String password, String terminalType) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        // An empty type falls back to the XTERM_256COLOR name.
        this.terminalType = TextUtils.isEmpty(terminalType) ? TerminalType.XTERM_256COLOR.getName() : terminalType;
    }

    @Override
    public void connect() throws Exception {
        client = new TelnetClient();
        try {
            // The type is handed to the handler here, so setTerminalType after connect does not
            // change what is negotiated on this connection.
            client.addOptionHandler(new TerminalTypeOptionHandler(terminalType, false, false, true, false));
            // Accepts the server's offer to echo, so typed characters come back from the server.
            client.addOptionHandler(new EchoOptionHandler(false, false, false, true));
            client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
            client.setConnectTimeout(CONNECT_TIMEOUT_MS);
            log(INFO, "Connecting to " + host + ":" + port);
            client.connect(host, port);
            output = client.getOutputStream();
        } catch (Exception e) {
            fail(e);
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() {
        InputStream in = client.getInputStream();
        // Without a username the raw stream is returned and no login is attempted.
        if (TextUtils.isEmpty(username)) {
            return in;
        }
        return new FilterInputStream(in) {
            private final StringBuilder tail = new StringBuilder();
            // 0 until the login prompt is answered, 1 until the password prompt is, and at 2 the
            // text is no longer inspected.
            private int answered;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0 && answered < 2) {
                    // ISO-8859-1 maps each byte to one char, so bytes split across reads never
                    // fail to decode.
                    tail.append(new String(b, off, n, StandardCharsets.ISO_8859_1));
                    // Trimming and lower-casing let variants match, e.g. "Login: " becomes
                    // "login:".
                    String text = tail.toString().trim().toLowerCase(Locale.US);
                    if (answered == 0 && (text.endsWith("login:") || text.endsWith("username:"))) {
                        answer(username);
                    } else if (answered == 1 && text.endsWith("password:")) {
                        answer(password == null ? "" : password);
                    }
                    // Bounds the buffer: past 256 chars only the last 64 are kept, which still
                    // holds any prompt at the end.
                    if (tail.length() > 256) {
                        tail.delete(0, tail.length() - 64);
                    }
                }
                return n;
            }

            private void answer(String text) throws IOException {
                // Counting and clearing before the write means one prompt is never answered twice,
                // and the password stage starts from fresh text.
                answered++;
                tail.setLength(0);
                // Written directly rather than through write, so the CR LF goes out unchanged.
                output.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        };
    }

    /** Line ends go out as the protocol's CR LF, whether typed as CR, LF or CR LF. */
    @Override
    public synchronized void write(byte[] data) throws IOException {
        // Sized for one extra line end; the stream grows if more are needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 2);
        for (byte b : data) {
            // The LF of a CR LF pair is dropped because the CR already produced CR LF; e.g.
            // "a\r\nb", "a\nb" and "a\rb" all go out as a CR LF b.
            if (b == '\n' && lastWasCarriageReturn) {
                lastWasCarriageReturn = false;
                continue;
            }
            lastWasCarriageReturn = b == '\r';
            if (b == '\r' || b == '\n') {
                out.write('\r');
                out.write('\n');
            } else {
                out.write(b);
            }
        }
        output.write(out.toByteArray());
        output.flush();
    }

    @Override
    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType.getName();
    }

    @Override
    public void disconnect() {
        try {
            // Skips the call when never connected or already closed, and an IOException while
            // closing is ignored.
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.Telnet;
    }
}
