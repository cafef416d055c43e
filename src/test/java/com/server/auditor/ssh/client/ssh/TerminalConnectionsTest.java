/*
 * Connects to stored hosts through TerminalLauncher and checks the path to a working terminal.
 * Each of these must reach the peer: the stored identity, key, environment, jump-host chain,
 * telnet settings and port knocks, and commands typed on the terminal screen must come back as
 * output. The peers are MINA SSHD servers, a plain loopback socket for telnet, and loopback TCP
 * and UDP sockets for the knocks. Their callbacks append to the shared events list, whose order
 * the tests assert. The last tests drive the session service directly: reset, notification close
 * actions, and the background timeout on the main looper's clock.
 */
package com.server.auditor.ssh.client.ssh;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.ConnectionPromptsTest;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.valmenex.terminal.transport.ssh.keygen.KeyType;
import com.valmenex.terminal.transport.ssh.keygen.SshKeyGenerator;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Terminal connections from the launcher screen, through TerminalLauncher, SessionManager and the
 * session service: SSH (host-key question, password, key, environment, jump hosts), local shell,
 * telnet, port knocking and the service's notification and timers.
 */
public class TerminalConnectionsTest extends TerminalTestBase {

    /** The connection screen a prompt opens, as the user sees it. */
    private static Dialog promptScreen(Intent prompt) {
        // Building the prompt activity with the intent shows its dialog, and ShadowDialog keeps
        // the latest dialog shown, so it can be read back.
        Robolectric.buildActivity(SshUserInfoActivity.class, prompt).setup();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void sshTerminalWithPasswordThenKeyRunsTypedCommandsWithTheEnvironment() throws Exception {
        SshServer server = startServer();
        TerminalLauncher.connect(launcher.get(), host(sshHost(server.getPort(), "username", "alice", "password", "secret")));
        // The arithmetic makes the shell evaluate the line, so the expected text can only come
        // from output and not from the echoed command. GREETING comes from the env_variables that
        // sshHost stores on every config.
        typeOnScreen(awaitTerminal(), "echo \"$GREETING $((6*7))\"", "hello-env 42");

        StringBuffer publicKey = new StringBuffer();
        StringBuffer privateKey = new StringBuffer();
        // Generates a passphrase-protected RSA pair whose public half becomes the one key the
        // peer's public-key authenticator compares against.
        assertTrue(new SshKeyGenerator(2048, KeyType.RSA, "phrase").generate(publicKey, privateKey));
        acceptedKey = AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKey.toString().trim())
                .resolvePublicKey(null, null, PublicKeyEntryResolver.IGNORING);
        // The private key is stored with its passphrase, so bob's connection needs no password.
        long key = insert("ssh_key", "label", "k", "private_key", privateKey, "public_key", publicKey, "passphrase", "phrase");
        TerminalLauncher.connect(launcher.get(), host(sshHost(server.getPort(), "username", "bob", "ssh_key_id", key)));
        typeOnScreen(awaitTerminal(), "echo key-$((1+1))", "key-2");
        // The first event is alice's password login and the last is bob's key login.
        assertEquals("login alice", events.get(0));
        assertEquals("key bob", events.get(events.size() - 1));
    }

    @Test
    public void unknownHostKeyIsAskedOnThePromptScreenAndAnAcceptedOneRemembered() throws Exception {
        // Turns off the base class's automatic yes to new host keys, so the question waits for
        // this test to answer it.
        trustNewPeers = false;
        Host host = host(sshHost(startServer().getPort(), "username", "alice", "password", "secret"));
        TerminalLauncher.connect(launcher.get(), host);
        // Cancelling the host-key question must end the attempt before any login.
        ConnectionPromptsTest.cancel(promptScreen(awaitStarted("action_prompt_yes_no")));
        await(() -> SessionManager.getInstance().getActiveConnections().isEmpty());
        TerminalLauncher.connect(launcher.get(), host);
        ConnectionPromptsTest.ok(promptScreen(awaitStarted("action_prompt_yes_no")));
        awaitTerminal();
        TerminalLauncher.connect(launcher.get(), host);
        // The accepted key was remembered, so the terminal screen comes first. Its intent has no
        // action, unlike every prompt.
        assertNull(awaitStarted("action_prompt_yes_no").getAction());
        // Only the two accepted connections logged in, because the cancelled one never reached
        // authentication.
        assertEquals(List.of("login alice", "login alice"), events);
    }

    @Test
    public void sshTerminalThroughTwoJumpHostsInTheirSavedOrder() throws Exception {
        long first = sshHost(startServer().getPort(), "username", "carol", "password", "secret");
        long second = sshHost(startServer().getPort(), "username", "chuck", "password", "secret");
        long targetHost = sshHost(startServer().getPort(), "username", "dave", "password", "secret");
        Host model = host(targetHost);
        // Links the chain to the target's SSH config. The order in the comma list is the hop
        // order.
        insert("chain_hosts", "ssh_config_id", model.getSshProperties().getDbId(), "host_chain", first + "," + second);
        TerminalLauncher.connect(launcher.get(), host(targetHost));
        typeOnScreen(awaitTerminal(), "echo via-$((40+2))", "via-42");
        // Each peer records its login as it is reached: first jump, second jump, then the target.
        assertEquals(List.of("login carol", "login chuck", "login dave"), events);
    }

    @Test
    public void localShellTerminalFromTheLauncherButton() {
        launcher.get().findViewById(R.id.local_terminal_button).performClick();
        typeOnScreen(awaitTerminal(), "echo sum-$((2+3))", "sum-5");
    }

    @Test
    public void telnetTerminalToALoopbackPeer() throws Exception {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A minimal telnet peer. It sends a login prompt, then echoes each line it receives with
        // an echo: prefix.
        new Thread(() -> {
            try (Socket socket = peer.accept()) {
                OutputStream out = socket.getOutputStream();
                // ISO-8859-1 maps every byte to one char, so the pattern below can match the raw
                // bytes the client sends.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                out.write("login: ".getBytes(StandardCharsets.US_ASCII));
                for (String line; (line = in.readLine()) != null; ) {
                    // Strips the telnet command sequences the client sends, and the carriage
                    // returns, so only the typed text is echoed.
                    out.write(("echo:" + line.replaceAll("\u00ff[\u00fb-\u00fe].|\u00ff\u00fa[^\u00f0]*\u00f0|\r", "") + "\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (Exception ignored) {
            }
        }).start();
        long identity = insert("identity", "username", "frank");
        long telnet = insert("telnet_config", "port", peer.getLocalPort(), "identity_id", identity);
        // The telnet config carries the peer's port and the identity whose username is frank.
        TerminalLauncher.connect(launcher.get(), host(insert("hosts", "address", "127.0.0.1", "telnet_config_id", telnet)));
        typeOnScreen(awaitTerminal(), "hello", "echo:hello");
        // The identity's username was sent in answer to the peer's login prompt and came back
        // echoed.
        assertTrue(SessionManager.getInstance().getTerminalSession(1).getEmulator().getText().contains("echo:frank"));
        peer.close();
    }

    @Test
    public void portKnocksReachTheHostInOrderBeforeItsConnection() throws Exception {
        SshServer server = startServer();
        ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The thread waits for the TCP connection before it reads the UDP datagram, so events
        // holds them in that order.
        new Thread(() -> {
            try {
                tcp.accept().close();
                events.add("tcp");
                udp.receive(new DatagramPacket(new byte[16], 16));
                events.add("udp " + System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }).start();
        long hostId = sshHost(server.getPort(), "username", "erin", "password", "secret");
        // The script knocks TCP on the first port and UDP on the second. Its third step adds no
        // event.
        insert("port_knockings", "title", "knock", "host_id", hostId,
                "expression", tcp.getLocalPort() + ", " + udp.getLocalPort() + ":UDP, 300:P");
        TerminalLauncher.connect(launcher.get(), host(hostId));
        awaitTerminal();
        // Exactly three events, with both knocks ahead of the login, show that the knocking
        // finished before the SSH connection authenticated.
        assertEquals(3, events.size());
        assertEquals("tcp", events.get(0));
        assertTrue(events.get(1).startsWith("udp"));
        assertEquals("login erin", events.get(2));
        tcp.close();
        udp.close();
    }

    @Test
    public void hostOfAGroupAtItsPromptIsCountedAsSshAndAResetClosesItButNotTheLocalShell() {
        launcher.get().findViewById(R.id.local_terminal_button).performClick();
        int local = awaitTerminal();
        // An SSH config without an identity, so connecting stops at the username prompt.
        long config = insert("ssh_config", "port", 22);
        TerminalLauncher.connect(launcher.get(), host(insert("hosts", "address", "127.0.0.1", "alias", "grouped",
                "group_id", insert("groups", "title", "team"), "ssh_config_id", config)));
        awaitStarted("action_prompt_username");
        // Because the host has a group, the connection is counted as a group SSH connection, named
        // by its alias.
        assertTrue(AnalyticsTracker.getInstance().getEvents().contains("Group Connection/SSH/grouped"));
        // A reset closes the pending SSH connection but keeps the local shell's session.
        serviceController.get().resetAllSessions();
        assertEquals(List.of(local), serviceController.get().getSshSessionIds());
    }

    @Test
    public void sessionServiceNotificationClosesOneSessionAndTheBackgroundTimeoutTheRest() throws Exception {
        SessionStorageService service = serviceController.get();
        ActivityController<TerminalActivity> screen = null;
        // Opens two local shells. The first builds the terminal screen and the second is delivered
        // to it as a new intent.
        for (int i = 0; i < 2; i++) {
            launcher.get().findViewById(R.id.local_terminal_button).performClick();
            Intent shown = new Intent(app, TerminalActivity.class).putExtra("parameter_history", awaitTerminal());
            screen = screen == null ? Robolectric.buildActivity(TerminalActivity.class, shown).setup() : screen.newIntent(shown);
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // One close action per open session.
        assertEquals(2, notification.actions.length);
        Intent close = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Delivering the first action's saved intent to the service closes the first shell, which
        // leaves session 2.
        service.onStartCommand(close, 0, 1);
        assertEquals(List.of(2), service.getSshSessionIds());
        assertEquals(1, shadowOf(service).getLastForegroundNotification().actions.length);
        // a host still at its username prompt has no session yet
        TerminalLauncher.connect(launcher.get(), host(sshHost(startServer().getPort(), "password", "secret")));
        awaitStarted("action_prompt_username");

        // A 60-second timeout that starts counting once both screens are stopped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("session_background_timeout", "60").apply();
        screen.pause().stop();
        launcher.pause().stop();
        // At 59 seconds the remaining shell and the prompting SSH connection are both still
        // listed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(2, SessionManager.getInstance().getActiveConnections().size());
        // Past 60 seconds the timeout closes them all, stops the foreground service and finishes
        // the terminal screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(SessionManager.getInstance().getActiveConnections().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(screen.get().isFinishing());
    }
}
