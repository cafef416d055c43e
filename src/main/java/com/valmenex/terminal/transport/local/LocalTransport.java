/*
 * Runs a shell process on the device and turns its pipes into a terminal stream. connect() builds
 * the command and environment, starts the process with error output merged into normal output, and
 * starts a reader thread that copies that output into the received queue. write() does the line
 * editing: it echoes typed bytes into the same queue, so echo and shell output interleave in
 * arrival order, and sends the shell one finished line at a time. getInputStream() drains that
 * queue until the end marker arrives. connect() has to run before write() or the first read, since
 * stdin and the reader thread are made there.
 */
package com.valmenex.terminal.transport.local;

import android.text.TextUtils;

import com.valmenex.terminal.transport.common.api.ExtendedTransport;
import com.valmenex.terminal.transport.core.base.LoggingTransport;
import com.valmenex.terminal.transport.core.types.TerminalType;
import com.valmenex.terminal.transport.core.types.TransportType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A shell process on the device. It runs on pipes, not a pty, so the transport is the line
 * discipline: typed text is echoed and edited here and goes to the shell a line at a time.
 */
public class LocalTransport extends LoggingTransport implements ExtendedTransport {

    /**
     * Marks the end of the shell's output in the queue; read() tests for it by reference, not by
     * length.
     */
    private static final byte[] END = new byte[0];

    private final TransportType type;
    private final String name;
    private final String[] environment;
    private final ArrayList<String> args;
    private final String path;
    private final StreamWriter streamWriter;

    /**
     * Filled by the reader thread and by write() (echo), drained by the stream from
     * getInputStream().
     */
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /**
     * The bytes typed since the last CR or LF, guarded by write() being synchronized.
     */
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /**
     * Given to the shell as TERM, so it only takes effect at the next connect().
     */
    private String terminalType = TerminalType.XTERM_256COLOR.getName();
    private Process process;
    private OutputStream stdin;
    /**
     * Kept across write() calls so that a CR and LF split over two calls still send one line.
     */
    private boolean lastWasCarriageReturn;

    /** Writes the shell's first input (e.g. a cd) once the shell runs. */
    public interface StreamWriter {
        void write(FileOutputStream outputStream);
    }

    /**
     * @param name the shell to run ("sh" when empty)
     * @param environment extra "NAME=value" entries; others are skipped
     * @param args the shell's arguments; none gives "-i" so that it prompts
     * @param path the working directory, used when it is one
     */
    public LocalTransport(TransportType type, String name, String[] environment, ArrayList<String> args,
                          String path, StreamWriter streamWriter) {
        this.type = type;
        this.name = name;
        this.environment = environment;
        this.args = args;
        this.path = path;
        this.streamWriter = streamWriter;
    }

    /** The device's own shell, started in the current directory. */
    public LocalTransport() {
        // With an empty argument list, connect() adds "-i".
        this(TransportType.Local, null, null, new ArrayList<>(), null, null);
    }

    @Override
    public void connect() throws Exception {
        // Example: name null and no args give the command ["sh", "-i"].
        List<String> command = new ArrayList<>();
        command.add(TextUtils.isEmpty(name) ? "sh" : name);
        if (args == null || args.isEmpty()) {
            command.add("-i");
        } else {
            command.addAll(args);
        }
        // Error output is merged so that it reaches the terminal on the same stream as normal
        // output.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // A path that is not an existing directory is ignored, and the process keeps this
        // process's working directory.
        if (path != null && new File(path).isDirectory()) {
            builder.directory(new File(path));
        }
        // The map starts as this process's environment; TERM is set before the extras, so an extra
        // "TERM=..." entry wins.
        Map<String, String> env = builder.environment();
        env.put("TERM", terminalType);
        if (environment != null) {
            for (String variable : environment) {
                // eq > 0 skips entries without '=' or with an empty name; "A=b=c" sets A to "b=c",
                // and "A=" sets A to "".
                int eq = variable.indexOf('=');
                if (eq > 0) {
                    env.put(variable.substring(0, eq), variable.substring(eq + 1));
                }
            }
        }
        try {
            log(INFO, "Starting " + command);
            process = builder.start();
        } catch (IOException e) {
            // Stores the message for getErrorMessage() and logs it before the exception goes on to
            // the caller.
            fail(e);
            throw e;
        }
        stdin = process.getOutputStream();
        InputStream stdout = process.getInputStream();
        // Copies each read into a new array because the buffer is reused; on end of output or a
        // read error it queues END.
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = stdout.read(buffer)) != -1; ) {
                    byte[] chunk = new byte[n];
                    System.arraycopy(buffer, 0, chunk, 0, n);
                    received.add(chunk);
                }
            } catch (IOException ignored) {
            }
            received.add(END);
        }, "local-shell-output").start();
        // The reader thread is already running, so output caused by the first input is caught.
        if (streamWriter != null) {
            writeFirstInput();
        }
    }

    /** The writer needs a FileOutputStream: it writes a file whose bytes then go to the shell. */
    private void writeFirstInput() throws IOException {
        // The temp file is deleted in the finally block even when the writer or the copy throws.
        File file = File.createTempFile("shell", ".in");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                streamWriter.write(out);
            }
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    stdin.write(buffer, 0, n);
                }
            }
            stdin.flush();
        } finally {
            file.delete();
        }
    }

    @Override
    public InputStream getInputStream() {
        // Each call makes a new stream with its own position, but all of them take from the one
        // shared queue.
        return new InputStream() {
            private byte[] chunk = new byte[0];
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masking gives 0 to 255, so a 0xff byte is not mistaken for end of stream (-1).
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Takes the next chunk only when the current one is used up. Example: a 10-byte
                // chunk read with len 4 gives 4, 4, then 2.
                if (position >= chunk.length) {
                    try {
                        chunk = received.take();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    position = 0;
                    if (chunk == END) {
                        // END goes back into the queue so that every later read also returns -1
                        // instead of blocking.
                        received.add(END);
                        return -1;
                    }
                }
                int n = Math.min(len, chunk.length - position);
                System.arraycopy(chunk, position, b, off, n);
                position += n;
                return n;
            }

            @Override
            public int available() {
                // Counts only what is left of the current chunk, not the chunks still queued.
                return chunk.length - position;
            }
        };
    }

    /**
     * Echoes what is typed; CR or LF sends the line, DEL or BS takes back the last character.
     */
    @Override
    public synchronized void write(byte[] data) throws IOException {
        // The echo for the whole call is queued as one chunk at the end, so a paste appears at
        // once.
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        for (byte b : data) {
            boolean carriageReturn = b == '\r';
            // An LF right after a CR is dropped: "ls\r\n" sends "ls\n" to the shell once, not a
            // second empty line.
            if (b == '\n' && lastWasCarriageReturn) {
                lastWasCarriageReturn = false;
                continue;
            }
            lastWasCarriageReturn = carriageReturn;
            if (carriageReturn || b == '\n') {
                // The shell always gets LF; the screen gets CR LF so the cursor goes back to the
                // start of the next line.
                line.write('\n');
                echo.write('\r');
                echo.write('\n');
                stdin.write(line.toByteArray());
                stdin.flush();
                line.reset();
            } else if (b == 0x7f || b == '\b') {
                // Example: typed "a" followed by é (61 C3 A9) gives end 2 after skipping A9, and
                // keeping end - 1 bytes leaves "a".
                byte[] typed = line.toByteArray();
                int end = typed.length;
                // Takes back a whole UTF-8 character: its continuation bytes, then its lead byte.
                while (end > 0 && (typed[end - 1] & 0xc0) == 0x80) {
                    end--;
                }
                // With nothing typed, a backspace is swallowed and nothing is echoed.
                if (end > 0) {
                    line.reset();
                    line.write(typed, 0, end - 1);
                    // Backspace, space, backspace erases one cell on the screen.
                    echo.write(new byte[]{'\b', ' ', '\b'});
                }
            } else {
                line.write(b);
                echo.write(b);
            }
        }
        // Nothing is queued when every byte was swallowed, e.g. a lone LF following a CR.
        if (echo.size() > 0) {
            received.add(echo.toByteArray());
        }
    }

    @Override
    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType.getName();
    }

    @Override
    public void disconnect() {
        if (process != null) {
            // destroy() asks the process to end; when its output pipe closes, the reader thread
            // queues END and readers see the end of the stream.
            process.destroy();
        }
    }

    @Override
    public boolean isConnected() {
        if (process == null) {
            return false;
        }
        try {
            // exitValue() throws while the process still runs, so getting a value here means the
            // process has ended.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException running) {
            return true;
        }
    }

    @Override
    public TransportType getTransportType() {
        return type;
    }
}
