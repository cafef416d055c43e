/*
 * Drives TerminalSession over an SSH transport to a local Apache MINA SSHD server and over a local
 * /bin/sh transport, reading back listener events and the emulator's text. connect builds a
 * session and hooks a listener that records events, then waits through await. await keeps running
 * main-looper tasks until a condition holds or 60 seconds pass. Servers started by startServer are
 * kept in a list and stopped after each test.
 */
package com.valmenex.terminal.sessions;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.valmenex.terminal.sessions.base.listeners.terminal.SessionStateListener;
import com.valmenex.terminal.transport.core.base.ShellTransport;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.local.LocalTransport;
import com.valmenex.terminal.transport.ssh.EnvironmentSshTransport;
import com.valmenex.terminal.view.TerminalView;

import com.jcraft.jsch.UserInfo;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the library does that the terminal screens' tests don't reach: an unknown SSH host key
 * (embedded SSH server on a loopback port) refused unless the user info accepts it, and a local
 * shell's first input, line editing and snippet exit status.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSessionsTest {

    private final List<SshServer> servers = new ArrayList<>();
    /**
     * The list is synchronized so the test thread can poll it while listener callbacks add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() throws Exception {
        for (SshServer server : servers) {
            // stop(true) stops the server at once instead of waiting for open sessions to close.
            server.stop(true);
        }
    }

    private SshServer startServer() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getPort reads back after start.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user name is accepted with the password "secret", and each shell runs "/bin/sh -i".
        server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        server.start();
        servers.add(server);
        return server;
    }

    /** Connects a session and waits for its first report (ready or error). */
    private TerminalSession connect(ShellTransport transport, boolean detectOsType) {
        // Events are cleared first, so a second connect in the same test sees only its own events.
        events.clear();
        TerminalSession session = new TerminalSession(transport, "UTF-8", detectOsType);
        session.setSessionStateListener(new SessionStateListener() {
            @Override
            public void onPause() {
            }

            @Override
            public void onDisconnect() {
                events.add("disconnect");
            }

            @Override
            public void onConnect() {
                events.add("connect");
            }

            @Override
            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }

            @Override
            public void onTerminalReady() {
                events.add("ready");
            }

            @Override
            public void onResume() {
            }
        });
        session.connect();
        // Waits for ready, but stops early when the first event is an error; the session is
        // returned in both cases.
        await(() -> events.contains("ready") || !events.isEmpty() && events.get(0).startsWith("error"));
        return session;
    }

    /**
     * Polls every 50 ms for up to 60 seconds, idling the main looper each round so posted listener
     * calls run; a timeout or an interrupt fails the test.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            shadowOf(getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void type(TerminalSession session, String command, String expectedOutput) {
        session.execute(command);
        await(() -> session.getEmulator().getText().contains(expectedOutput));
    }

    @Test
    public void unknownHostKeyIsRefusedUnlessTheUserInfoAccepts() throws Exception {
        SshServer server = startServer();
        EnvironmentSshTransport strict = new EnvironmentSshTransport("127.0.0.1", server.getPort(), "eve",
                "secret", null, null, null, null, null, 10, 0, true, true, 0);
        // Without user info, the unknown host key must end the attempt with a single error event
        // and a transport message mentioning HostKey.
        connect(strict, false);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error") && strict.getErrorMessage().contains("HostKey"));

        List<String> questions = new ArrayList<>();
        strict.setUserInfo(new UserInfo() {
            public String getPassphrase() {
                return null;
            }

            public String getPassword() {
                return null;
            }

            public boolean promptPassword(String message) {
                return false;
            }

            public boolean promptPassphrase(String message) {
                return false;
            }

            // Answering yes accepts the host key, and each question is recorded so the test can
            // check it was asked once.
            public boolean promptYesNo(String message) {
                questions.add(message);
                return true;
            }

            public void showMessage(String message) {
            }
        });
        // The same transport is reused, now with the user info set, and must give connect then
        // ready.
        TerminalSession session = connect(strict, false);
        assertEquals(Arrays.asList("connect", "ready"), events);
        assertEquals(1, questions.size());
        session.disconnect();
    }

    @Test
    public void localShellRunsCommandsAndReportsSnippetExitStatus() {
        ArrayList<String> noArgs = new ArrayList<>();
        // MARK=local is passed in the environment, and the callback writes a first command to the
        // shell's input; "started-local" only shows if both reached the shell.
        TerminalSession session = connect(new LocalTransport(TransportType.Local, "/bin/sh", new String[]{"MARK=local"},
                noArgs, null, out -> {
            try {
                out.write("echo started-$MARK\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }), false);
        await(() -> session.getEmulator().getText().contains("started-local"));
        // The shell itself must expand $((2+3)), so "sum-5" shows the command ran.
        type(session, "echo sum-$((2+3))", "sum-5");
        // typed on the view's keyboard: the transport echoes and edits the line before sending it
        TerminalView view = new TerminalView(RuntimeEnvironment.getApplication());
        view.attachSession(session);
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        // Typing "echo ab", deleting the character before the cursor and typing "c" leaves "echo
        // ac" on the line.
        keyboard.commitText("echo ab", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.commitText("c", 1);
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the output line "ac", after the echoed command (a late prompt may stand before it)
        await(() -> {
            String text = session.getEmulator().getText();
            int typed = text.indexOf("echo ac");
            // The echoed "echo ac\n" has its own "ac\n" at typed + 5, so the last "ac\n" must lie
            // beyond it. For example, with typed at 10 the index must be above 15, which only the
            // command's output can give.
            return typed >= 0 && text.lastIndexOf("ac\n") > typed + "echo ".length();
        });
        List<String> results = new ArrayList<>();
        session.setSnippetExecutionListener(results::add);
        // false exits with status 1, so the listener must receive "1", and no "snippet;1" text may
        // remain on screen.
        session.write("false\n");
        await(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("1"), results);
        assertTrue(!session.getEmulator().getText().contains("snippet;1"));
        session.disconnect();
    }
}
