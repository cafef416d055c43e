/*
 * Drives connections through TerminalLauncher against loopback peers and checks the screens they
 * start, and how the port knocking parser handles bad steps. Prompts are answered by sending
 * result codes to the ResultReceiver carried in each screen's intent. The base class's await loop
 * runs the main looper between checks.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.Intent;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.session.SessionManager;

import org.apache.sshd.server.SshServer;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Around the terminal connections: JSch's prompts reach the connection flow screen and its
 * answers reach JSch, a cancelled prompt closes the session, a failure offers a retry, and a port
 * knocking script with an unknown step knocks nothing (blank steps are skipped).
 */
public class TerminalConnectionFlowTest extends TerminalTestBase {

    /**
     * Starts a peer and a host whose identity has a username but no password, so JSch has to ask
     * for one. Returns the keyboard-interactive or password prompt, whichever comes first.
     */
    private Intent connectWithoutPassword() throws Exception {
        SshServer server = startServer();
        TerminalLauncher.connect(launcher.get(), host(sshHost(server.getPort(), "username", "zoe")));
        return awaitStarted("action_prompt_keyboard_interactive", "action_prompt_password");
    }

    @Test
    public void jschPromptIsAnsweredOnTheScreen() throws Exception {
        answerPassword(connectWithoutPassword(), "secret");
        typeOnScreen(awaitTerminal(), "echo in-$((3*3))", "in-9");
        // The peer records a login only when it accepts the password, so this event proves the
        // typed answer reached JSch.
        assertEquals("login zoe", events.get(0));
    }

    @Test
    public void cancelledPromptClosesTheSession() throws Exception {
        Intent prompt = connectWithoutPassword();
        // The test expects these two answers to end the connection.
        answer(prompt, 2, null);
        answer(prompt, 9, null);
        await(() -> SessionManager.getInstance().getActiveConnections().isEmpty());
        // Gives a late prompt from the closing session time to be posted before the looper is
        // drained and the started screens are checked.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        // JSch's next methods are not asked about again
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(next.getAction(), !next.getAction().startsWith("action_prompt"));
        }
        // No login was recorded, because no password ever reached the peer.
        assertTrue(events.isEmpty());
    }

    @Test
    public void failedConnectionShowsItsErrorAndRetries() throws Exception {
        // Binds an ephemeral port and then closes it, so a connection to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        TerminalLauncher.connect(launcher.get(), host(sshHost(closed.getLocalPort(), "username", "yan", "password", "x")));
        Intent failure = awaitStarted("action_failed");
        assertTrue(failure.getStringExtra("message"), failure.getStringExtra("message").contains("refused"));
        // Code 6 on the failure screen connects again. The port is still closed, so a second
        // failure screen must appear.
        answer(failure, 6, null);
        assertEquals("action_failed", awaitStarted("action_failed").getAction());
    }

    @Test
    public void knockingScriptWithAnUnknownStepKnocksNothing() throws Exception {
        ServerSocket knocked = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Bounds how long accept() waits before the test concludes that no knock was sent.
        knocked.setSoTimeout(500);
        boolean[] finished = new boolean[1];
        // The script is rejected because of its SCTP step, so neither the first step's knock nor
        // the callback may run.
        TerminalLauncher.knockPorts(new Host("127.0.0.1", "local", new LocalProperties("/bin/sh")),
                knocked.getLocalPort() + ", 22:SCTP", () -> finished[0] = true);
        try {
            knocked.accept();
            fail("knocked");
        } catch (SocketTimeoutException expected) {
            shadowOf(getMainLooper()).idle();
            assertTrue(!finished[0]);
        }
        knocked.close();
    }

    @Test
    public void knockingScriptSkipsBlankStepsAndAStepThatIsNoNumberKnocksNothing() throws Exception {
        ServerSocket knocked = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        knocked.setSoTimeout(10000);
        Host local = new Host("127.0.0.1", "local", new LocalProperties("/bin/sh"));
        boolean[] finished = new boolean[1];
        // A step that is not a number aborts the script, so this callback fails the test if it
        // ever runs.
        TerminalLauncher.knockPorts(local, "ssh:tcp", () -> fail("knocked"));
        // The empty and blank steps are skipped, which leaves one TCP knock to the listening port,
        // followed by the callback.
        TerminalLauncher.knockPorts(local, knocked.getLocalPort() + ",, ", () -> finished[0] = true);
        knocked.accept().close();
        await(() -> finished[0]);
        knocked.close();
    }
}
