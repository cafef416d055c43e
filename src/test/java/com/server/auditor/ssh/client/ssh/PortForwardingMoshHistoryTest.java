/*
 * Drives the app under Robolectric against a local Apache SSHD server to check port forwarding
 * rules, OS and shell-history detection on connect, and mosh startup over SSH. Each test stores
 * hosts and rules as database rows through helpers such as insert and sshHost. It then starts work
 * through the launcher or SessionManager and polls with await until a socket, session or started
 * intent shows the result. fakeServer records every exec command into the shared commands list and
 * runs a canned script in its place, so tests can assert what the app sent. echoServer, freePort
 * and echoed judge forwarding by whether byte 42 makes a round trip through a port.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.icons.HostIconFactory.OsModel;
import com.server.auditor.ssh.client.portforwarding.PortForwardingRulesActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TransportType;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Port forwarding rules from the launcher's rules screen, the host's OS and shell history read on
 * connect, and mosh started over SSH; then what these rest on.
 */
public class PortForwardingMoshHistoryTest extends TerminalTestBase {
    /**
     * The SSH server's command factory appends to this list on its own threads, and the test
     * thread reads it in assertions, so the list is wrapped as synchronized; JUnit makes a fresh
     * instance per test, so each test sees only its own commands.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    /** A peer whose exec commands containing a key get the key's script run instead. */
    private SshServer fakeServer(Map<String, String> answers) throws Exception {
        SshServer server = startServer();
        server.setCommandFactory((channel, command) -> {
            commands.add(command);
            String script = command;
            // A command containing a key runs that key's script; with no match, the command itself
            // runs. For example, a command containing ".bash_history" runs the printf script. If
            // several keys match, the last match in the map's iteration order wins.
            for (Map.Entry<String, String> answer : answers.entrySet()) {
                script = command.contains(answer.getKey()) ? answer.getValue() : script;
            }
            // The script runs as a real /bin/sh -c process, so the app reads genuine process
            // output and exit.
            return new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", script).createShell(channel);
        });
        return server;
    }

    /**
     * configColumns are extra name/value pairs for the ssh_config row and must come in pairs, e.g.
     * "mosh_server_command", "my-mosh -p 60010". The identity row supplies the credentials, and
     * the host always points at loopback.
     */
    private long moshHost(long identity, int port, Object... configColumns) {
        List<Object> columns = new ArrayList<>(List.of("port", port, "identity_id", identity, "is_use_mosh", 1));
        columns.addAll(List.of(configColumns));
        return insert("hosts", "address", "127.0.0.1", "ssh_config_id", insert("ssh_config", columns.toArray()));
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port; the socket closes on return, so the app can
        // bind it, or, as with the closed host, nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A loopback peer that sends back the first byte of each connection. */
    private static ServerSocket echoServer() throws IOException {
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The thread serves connections one at a time, echoing one byte and closing. When
            // close() interrupts accept(), the IOException ends the thread; other I/O errors just
            // move on to the next connection.
            while (true) {
                try (Socket socket = echo.accept()) {
                    socket.getOutputStream().write(socket.getInputStream().read());
                } catch (IOException e) {
                    if (echo.isClosed()) {
                        return;
                    }
                }
            }
        }).start();
        return echo;
    }

    /** The byte that comes back for 42 through the socket connected to the port, -1 if none. */
    private static int echoed(Socket socket, int port) {
        // The caller passes an unconnected socket, so a plain Socket tests direct reach and a
        // SOCKS-proxied Socket tests the dynamic rule. Connect and read both time out after 2000
        // ms.
        try (Socket connected = socket) {
            connected.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            connected.setSoTimeout(2000);
            connected.getOutputStream().write(42);
            return connected.getInputStream().read();
        } catch (IOException e) {
            // Refused, timed-out or reset connections all read as -1, which is also what read()
            // returns at end of stream, so a stopped forward and a dead peer look alike.
            return -1;
        }
    }

    /**
     * The rule's remote end is the echo server, so byte 42 sent to localPort only returns if the
     * SSH tunnel carries it.
     */
    @Test
    public void localRuleAddedOnTheRulesScreenForwardsUntilStopped() throws Exception {
        sshHost(startServer().getPort(), "username", "gina", "password", "secret");
        ServerSocket echo = echoServer();
        int localPort = freePort();
        launcher.get().findViewById(R.id.port_forwarding_button).performClick();
        PortForwardingRulesActivity screen = Robolectric.buildActivity(PortForwardingRulesActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.pf_rule_local_port)).setText(String.valueOf(localPort));
        ((EditText) screen.findViewById(R.id.pf_rule_remote_host)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.pf_rule_remote_port)).setText(String.valueOf(echo.getLocalPort()));
        screen.findViewById(R.id.pf_rule_add).performClick();
        ViewGroup rules = screen.findViewById(R.id.pf_rules_list);
        ((ViewGroup) rules.getChildAt(0)).getChildAt(1).performClick();
        await(() -> echoed(new Socket(), localPort) == 42);
        Button stop = (Button) ((ViewGroup) rules.getChildAt(0)).getChildAt(1);
        assertEquals(screen.getString(R.string.pf_stop), stop.getText().toString());
        stop.performClick();
        await(() -> echoed(new Socket(), localPort) == -1);
        // Starting and stopping the rule must cause exactly one SSH login.
        assertEquals(List.of("login gina"), events);
        echo.close();
    }

    /**
     * uname, $SHELL and .bash_history commands get canned replies; the OS model must reach both
     * the stored host and the live connection, and each history line becomes one command.
     */
    @Test
    public void sshConnectionGivesTheHostItsOsIconAndTheSessionItsHistory() throws Exception {
        SshServer server = fakeServer(Map.of("uname", "printf 'Linux\\nNAME=Ubuntu ID=ubuntu\\n'",
                "$SHELL", "echo /bin/bash", ".bash_history", "printf 'ls -la\\nuptime\\n'"));
        long hostId = sshHost(server.getPort(), "username", "hank", "password", "secret");
        TerminalLauncher.connect(launcher.get(), host(hostId));
        int sessionId = awaitTerminal();
        await(() -> host(hostId).getOsModelType() == OsModel.ubuntu);
        assertEquals(OsModel.ubuntu, SessionManager.getInstance().getActiveConnection(sessionId).getOsModelType());
        assertEquals(List.of("ls -la", "uptime"), SessionManager.getInstance().getTerminalSession(sessionId).getHistoryCommands());
    }

    /**
     * seq prints cmd1 through cmd5000; the last entry must be cmd5000, so reading the history must
     * not stop early.
     */
    @Test
    public void longHistoryIsReadToItsLastLine() throws Exception {
        SshServer server = fakeServer(Map.of("uname", "echo Linux", "$SHELL", "echo /bin/bash", ".bash_history", "seq -f 'cmd%g' 5000"));
        TerminalLauncher.connect(launcher.get(), host(sshHost(server.getPort(), "username", "hank", "password", "secret")));
        TerminalSession session = SessionManager.getInstance().getTerminalSession(awaitTerminal());
        await(() -> !session.getHistoryCommands().isEmpty());
        assertEquals("cmd5000", session.getHistoryCommands().get(session.getHistoryCommands().size() - 1));
    }

    /**
     * The identity has no password, so the app must prompt for it. The MOSH CONNECT reply gives
     * port 60004, which must show up in the emulator text. commands holds only the default
     * mosh-server line, and the SSH session must close once the reply is read.
     */
    @Test
    public void moshHostAsksItsPasswordRunsMoshServerOverSshThenClosesThatAndStartsTheClient() throws Exception {
        SshServer server = fakeServer(Map.of("mosh-server", "echo; echo 'MOSH CONNECT 60004 bWFkZSB1cCBrZXk='"));
        TerminalLauncher.connect(launcher.get(), host(moshHost(insert("identity", "username", "ivy"), server.getPort())));
        answerPassword(awaitStarted("action_prompt_password", "action_prompt_keyboard_interactive"), "secret");
        TerminalSession session = SessionManager.getInstance().getTerminalSession(awaitTerminal());
        assertEquals(TransportType.MOSH, session.getTransportType());
        await(() -> session.getEmulator().getText().contains("mosh-server 127.0.0.1:60004"));
        assertEquals(List.of("mosh-server new -s -l LANG=en_US.UTF-8"), commands);
        await(() -> server.getActiveSessions().isEmpty());
    }

    /**
     * For the remote rule, the SSH server listens on serverPort and tunnels back to the echo port.
     * For the dynamic rule, the app listens on socksPort as a SOCKS proxy to the echo port.
     */
    @Test
    public void remoteAndDynamicRulesFromStoredRowsForwardAndAFailedRuleStops() throws Exception {
        long hostId = sshHost(startServer().getPort(), "username", "gina", "password", "secret");
        ServerSocket echo = echoServer();
        int serverPort = freePort();
        int socksPort = freePort();
        long remote = insert("port_forwarding", "pf_type", "Remote Rule", "local_port", echo.getLocalPort(),
                "hostname", "127.0.0.1", "remote_port", serverPort, "host_id", hostId);
        long dynamic = insert("port_forwarding", "pf_type", "Dynamic Rule", "local_port", socksPort, "host_id", hostId);
        for (long id : new long[]{remote, dynamic}) {
            RuleDBModel rule = AppServices.getInstance().getRuleDBAdapter().getItemByLocalId(id);
            SessionManager.getInstance().startPortForwarding(host(hostId), rule, id);
        }
        await(() -> echoed(new Socket(), serverPort) == 42);
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort));
        await(() -> echoed(new Socket(socks), echo.getLocalPort()) == 42);

        // freePort() gives a port with no listener, so the SSH connect is refused; the failure
        // intent's message must say so and no session may be stored under the rule's id.
        long closedHost = sshHost(freePort(), "username", "gina", "password", "secret");
        long failing = insert("port_forwarding", "pf_type", "Local Rule", "local_port", freePort(), "host_id", closedHost);
        SessionManager.getInstance().startPortForwarding(host(closedHost),
                AppServices.getInstance().getRuleDBAdapter().getItemByLocalId(failing), failing);
        assertTrue(awaitStarted("action_failed").getStringExtra("message").contains("refused"));
        assertNull(SessionManager.getInstance().getPortForwardingSession(failing));
        echo.close();
    }

    @Test
    public void ruleOnAHostWhoseSessionCannotBeMadeStartsNothing() throws Exception {
        // SSH and telnet, its SSH without an identity yet
        long hostId = insert("hosts", "address", "127.0.0.1", "ssh_config_id", insert("ssh_config", "port", 22),
                "telnet_config_id", insert("telnet_config", "port", 23));
        long rule = insert("port_forwarding", "pf_type", "Local Rule", "local_port", freePort(), "host_id", hostId);
        SessionManager.getInstance().startPortForwarding(host(hostId), AppServices.getInstance().getRuleDBAdapter().getItemByLocalId(rule), rule);
        // Idling the main looper runs any work the start call posted before the test checks that
        // no session exists.
        shadowOf(getMainLooper()).idle();
        assertNull(SessionManager.getInstance().getPortForwardingSession(rule));
    }

    /**
     * A configured mosh_server_command is sent as is. The reply has no MOSH CONNECT port and key,
     * so the session fails with mosh_server_error and leaves no active connection.
     */
    @Test
    public void hostsOwnMoshCommandRunsAndAReplyWithoutPortAndKeyFailsTheSession() throws Exception {
        SshServer server = fakeServer(Map.of("my-mosh", "echo mosh-server missing"));
        long identity = insert("identity", "username", "ivy", "password", "secret");
        TerminalLauncher.connect(launcher.get(), host(moshHost(identity, server.getPort(), "mosh_server_command", "my-mosh -p 60010")));
        Intent failure = awaitStarted("action_failed");
        assertEquals(app.getString(R.string.mosh_server_error), failure.getStringExtra("message"));
        assertEquals(List.of("my-mosh -p 60010"), commands);
        assertTrue(SessionManager.getInstance().getActiveConnections().isEmpty());
    }

    /**
     * The "bad command name" reply to uname makes the app probe again with a :put command, whose
     * MikroTik reply maps to RouterOS. The zsh history line loses its ": number:number;" prefix,
     * leaving "git status".
     */
    @Test
    public void routerOsIsAskedAgainAfterBadCommandAndZshHistoryIsRead() throws Exception {
        SshServer server = fakeServer(Map.of("uname", "echo 'bad command name'", ":put", "echo MikroTik",
                "$SHELL", "echo /usr/bin/zsh", ".zsh_history", "printf ': 1700000000:0;git status\\n'"));
        TerminalLauncher.connect(launcher.get(), host(sshHost(server.getPort(), "username", "hank", "password", "secret")));
        TerminalSession session = SessionManager.getInstance().getTerminalSession(awaitTerminal());
        await(() -> !session.getHistoryCommands().isEmpty());
        assertEquals(OsType.RouterOS, session.getOsType());
        assertEquals(List.of("git status"), session.getHistoryCommands());
    }
}
