package com.valmenex.terminal.sessions;

import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.sessions.base.listeners.terminal.SessionStateListener;
import com.valmenex.terminal.sessions.common.base.BaseSession;
import com.valmenex.terminal.transport.core.base.ShellTransport;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.ssh.exec.ShellHistoryTransport;
import com.valmenex.terminal.transport.ssh.utils.charset.CharsetResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An interactive terminal over a shell transport. What the peer prints is decoded with the
 * session's charset into the emulator; what is written goes to the transport in order, on a
 * writer thread of its own.
 */
public class TerminalSession extends BaseSession {

    /** Gets the exit status of a snippet written while the listener was set. */
    public interface SnippetExecutionListener {
        void onSnippetExecuted(String exitStatus);
    }

    private interface ListenerCall {
        void on(SessionStateListener listener);
    }

    private static final String SNIPPET_REPORT = "777;snippet;";

    private final ShellTransport shellTransport;
    private final Charset charset;
    private final boolean detectOsType;
    private final TerminalEmulator emulator = new TerminalEmulator();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream heldInput = new ByteArrayOutputStream();
    private volatile SessionStateListener listener;
    private volatile SnippetExecutionListener snippetListener;
    private boolean paused;
    private volatile OsType osType = OsType.Unknown;
    private volatile List<String> historyCommands = new ArrayList<>();

    /**
     * @param charset the peer's charset name (UTF-8 when unknown)
     * @param detectOsType read the OS type and shell history over SSH before onTerminalReady
     */
    public TerminalSession(ShellTransport transport, String charset, boolean detectOsType) {
        super(transport);
        this.shellTransport = transport;
        this.charset = CharsetResolver.resolve(charset);
        this.detectOsType = detectOsType;
        emulator.setOscListener(this::onOsc);
    }

    @Override
    protected void run() {
        try {
            transport.connect();
        } catch (Exception e) {
            tell(l -> l.onError(e));
            return;
        }
        if (writer.isShutdown()) {
            // disconnected while connecting
            transport.disconnect();
            return;
        }
        connected = true;
        tell(SessionStateListener::onConnect);
        if (detectOsType && transport instanceof ShellHistoryTransport) {
            ShellHistoryTransport history = (ShellHistoryTransport) transport;
            history.fetchCommands(() -> {
                osType = history.getOsType();
                historyCommands = new ArrayList<>(history.getResults());
                tell(SessionStateListener::onTerminalReady);
            });
        } else {
            tell(SessionStateListener::onTerminalReady);
        }
        try {
            Reader reader = new InputStreamReader(shellTransport.getInputStream(), charset);
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                emulator.append(new String(buffer, 0, n));
            }
        } catch (IOException ignored) {
            // the connection is gone; told below
        }
        if (connected) {
            connected = false;
            transport.disconnect();
            tell(SessionStateListener::onDisconnect);
        }
    }

    private void tell(ListenerCall call) {
        postToMain(() -> {
            SessionStateListener current = listener;
            if (current != null) {
                call.on(current);
            }
        });
    }

    /**
     * Sends text as typed. With a snippet listener set, text that ends a line is followed by a
     * command that reports its exit status back in an escape sequence the emulator hides.
     */
    public void write(String text) {
        if (snippetListener != null && text.endsWith("\n")) {
            text = text + "printf '\\033]" + SNIPPET_REPORT + "%s\\007' $?\n";
        }
        send(text.getBytes(charset));
    }

    /** Runs a command line in the shell. */
    public void execute(String command) {
        write(command + "\n");
    }

    private void send(byte[] data) {
        synchronized (heldInput) {
            if (paused) {
                heldInput.write(data, 0, data.length);
                return;
            }
        }
        if (!writer.isShutdown()) {
            writer.execute(() -> {
                try {
                    shellTransport.write(data);
                } catch (Exception e) {
                    // the reader thread tells the listener when the connection is lost
                }
            });
        }
    }

    /** While paused, what is written is held and sent on resume. */
    public void setPaused(boolean paused) {
        byte[] held;
        synchronized (heldInput) {
            this.paused = paused;
            held = heldInput.toByteArray();
            heldInput.reset();
        }
        if (!paused && held.length > 0) {
            send(held);
        }
    }

    private void onOsc(String payload) {
        SnippetExecutionListener snippet = snippetListener;
        if (snippet != null && payload.startsWith(SNIPPET_REPORT)) {
            snippetListener = null;
            postToMain(() -> snippet.onSnippetExecuted(payload.substring(SNIPPET_REPORT.length())));
        }
    }

    /** Closes the transport after what was written before. */
    @Override
    public void disconnect() {
        connected = false;
        if (!writer.isShutdown()) {
            writer.execute(transport::disconnect);
            writer.shutdown();
        }
    }

    @Override
    public ShellTransport getTransport() {
        return shellTransport;
    }

    public TerminalEmulator getEmulator() {
        return emulator;
    }

    /** Null stops the reports. */
    public void setSessionStateListener(SessionStateListener listener) {
        this.listener = listener;
    }

    public void setSnippetExecutionListener(SnippetExecutionListener listener) {
        this.snippetListener = listener;
    }

    /** Unknown unless detected over SSH. */
    public OsType getOsType() {
        return osType;
    }

    public TransportType getTransportType() {
        return transport.getTransportType();
    }

    /** The shell history read over SSH at connect; empty otherwise. */
    public List<String> getHistoryCommands() {
        return historyCommands;
    }
}
