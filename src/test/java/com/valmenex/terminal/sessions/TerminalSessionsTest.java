package com.valmenex.terminal.sessions;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.valmenex.terminal.sessions.base.callbacks.listeners.SessionEventListener;
import com.valmenex.terminal.sessions.base.listeners.terminal.SessionStateListener;
import com.valmenex.terminal.transport.core.base.ShellTransport;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.local.LocalTransport;
import com.valmenex.terminal.transport.ssh.EnvironmentSshTransport;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.PortForwardingSshTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.ssh.keygen.KeyType;
import com.valmenex.terminal.transport.ssh.keygen.SshKeyGenerator;
import com.valmenex.terminal.transport.telnet.TelnetTransport;
import com.valmenex.terminal.view.TerminalView;

import com.jcraft.jsch.UserInfo;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Terminal sessions over SSH (an embedded SSH server on a loopback port), a local shell and
 * telnet: what is typed runs on the peer and its output shows in the emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSessionsTest {

    private final List<SshServer> servers = new ArrayList<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger logins = new AtomicInteger();

    @After
    public void tearDown() throws Exception {
        for (SshServer server : servers) {
            server.stop(true);
        }
    }

    private SshServer startServer(PublicKey acceptedKey) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password) && logins.incrementAndGet() > 0);
        server.setPublickeyAuthenticator((user, key, session) -> acceptedKey != null && KeyUtils.compareKeys(acceptedKey, key));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        File home = Files.createTempDirectory("home").toFile();
        Files.write(new File(home, ".bash_history").toPath(), "#1700000000\nls -la\ncd /tmp\n".getBytes(StandardCharsets.UTF_8));
        File bin = Files.createTempDirectory("bin").toFile();
        File uname = new File(bin, "uname");
        Files.write(uname.toPath(), "#!/bin/sh\necho FreeBSD\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(uname.setExecutable(true));
        // exec requests run in a shell whose uname says FreeBSD, with bash as login shell and a history file
        server.setCommandFactory((channel, command) -> new ProcessShellFactory("/bin/sh", "/bin/sh", "-c",
                "export PATH=" + bin + ":$PATH SHELL=/bin/bash; cd " + home + "; " + command).createShell(channel));
        server.start();
        servers.add(server);
        return server;
    }

    /** Connects a session and waits for its first report (ready or error). */
    private TerminalSession connect(ShellTransport transport, boolean detectOsType) {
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
        await(() -> events.contains("ready") || !events.isEmpty() && events.get(0).startsWith("error"));
        return session;
    }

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
    public void sshTerminalWithPasswordThenKeyRunsCommandsWithTheEnvironment() throws Exception {
        SshServer server = startServer(null);
        EnvironmentSshTransport transport = new EnvironmentSshTransport("127.0.0.1", server.getPort(), "alice",
                "secret", null, null, null, null, null, 10, 6, false, true, 30);
        transport.setEnvironment(Collections.singletonMap("GREETING", "hello-env"));
        TerminalSession session = connect(transport, true);
        type(session, "echo \"$GREETING $((6*7))\"", "hello-env 42");
        // OS type and history were read over exec channels of the same connection
        assertEquals(OsType.FreeBSD, session.getOsType());
        assertEquals(Arrays.asList("ls -la", "cd /tmp"), session.getHistoryCommands());
        session.execute("exit");
        await(() -> events.contains("disconnect"));

        StringBuffer publicKey = new StringBuffer();
        StringBuffer privateKey = new StringBuffer();
        assertTrue(new SshKeyGenerator(2048, KeyType.RSA, "pass phrase").generate(publicKey, privateKey));
        PublicKey accepted = AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKey.toString().trim())
                .resolvePublicKey(null, null, PublicKeyEntryResolver.IGNORING);
        SshServer keyServer = startServer(accepted);
        TerminalSession keySession = connect(new EnvironmentSshTransport("127.0.0.1", keyServer.getPort(), "bob",
                null, publicKey.toString(), "pass phrase", privateKey.toString(), null, null, 10, 0, false, true, 0), false);
        type(keySession, "echo key-$((1+1))", "key-2");
        keySession.disconnect();
    }

    @Test
    public void sshTerminalThroughAJumpHost() throws Exception {
        SshServer jump = startServer(null);
        SshServer target = startServer(null);
        HostAppModel jumpHost = new HostAppModel("ssh", "127.0.0.1", jump.getPort(), "carol", "secret",
                null, null, null, null);
        TerminalSession session = connect(new EnvironmentSshTransport("127.0.0.1", target.getPort(), "dave",
                "secret", null, null, null, null, jumpHost, 10, 0, false, true, 0), false);
        type(session, "echo via-$((40+2))", "via-42");
        assertEquals(2, logins.get());
        session.disconnect();
    }

    @Test
    public void unknownHostKeyIsRefusedUnlessTheUserInfoAccepts() throws Exception {
        SshServer server = startServer(null);
        EnvironmentSshTransport strict = new EnvironmentSshTransport("127.0.0.1", server.getPort(), "eve",
                "secret", null, null, null, null, null, 10, 0, true, true, 0);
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

            public boolean promptYesNo(String message) {
                questions.add(message);
                return true;
            }

            public void showMessage(String message) {
            }
        });
        TerminalSession session = connect(strict, false);
        assertEquals(Arrays.asList("connect", "ready"), events);
        assertEquals(1, questions.size());
        session.disconnect();
    }

    @Test
    public void localShellRunsCommandsAndReportsSnippetExitStatus() {
        ArrayList<String> noArgs = new ArrayList<>();
        TerminalSession session = connect(new LocalTransport(TransportType.Local, "/bin/sh", new String[]{"MARK=local"},
                noArgs, null, out -> {
            try {
                out.write("echo started-$MARK\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }), false);
        await(() -> session.getEmulator().getText().contains("started-local"));
        type(session, "echo sum-$((2+3))", "sum-5");
        // typed on the view's keyboard: the transport echoes and edits the line before sending it
        TerminalView view = new TerminalView(RuntimeEnvironment.getApplication());
        view.attachSession(session);
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("echo ab", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.commitText("c", 1);
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the output line "ac", after the echoed command (a late prompt may stand before it)
        await(() -> {
            String text = session.getEmulator().getText();
            int typed = text.indexOf("echo ac");
            return typed >= 0 && text.lastIndexOf("ac\n") > typed + "echo ".length();
        });
        List<String> results = new ArrayList<>();
        session.setSnippetExecutionListener(results::add);
        session.write("false\n");
        await(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("1"), results);
        assertTrue(!session.getEmulator().getText().contains("snippet;1"));
        session.disconnect();
    }

    @Test
    public void telnetSessionLogsInAndEchoes() throws Exception {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = peer.accept()) {
                OutputStream out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                out.write("login: ".getBytes(StandardCharsets.US_ASCII));
                for (String line; (line = in.readLine()) != null; ) {
                    // telnet negotiation (IAC ...) is dropped; the text is what was typed
                    String text = line.replaceAll("\u00ff[\u00fb-\u00fe].|\u00ff\u00fa[^\u00f0]*\u00f0|\r", "");
                    received.add(text);
                    out.write(("echo:" + text + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
            } catch (Exception ignored) {
            }
        }).start();
        TerminalSession session = connect(new TelnetTransport("127.0.0.1", peer.getLocalPort(), "frank", null, "vt100"), false);
        type(session, "hello", "echo:hello");
        assertEquals(Arrays.asList("frank", "hello"), received);
        session.disconnect();
        peer.close();
    }

    @Test
    public void portForwardingSessionsForwardLocalAndDynamicRules() throws Exception {
        SshServer server = startServer(null);
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = echo.accept();
                    new Thread(() -> {
                        try {
                            socket.getOutputStream().write(socket.getInputStream().read());
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        for (String type : Arrays.asList("Local Rule", "Dynamic Rule")) {
            ServerSocket free = new ServerSocket(0);
            int localPort = free.getLocalPort();
            free.close();
            PortForwardingSshTransport transport = new PortForwardingSshTransport("127.0.0.1", server.getPort(),
                    "gina", "secret", null, null, null, 10, 0, false, true);
            transport.setForwardingRule(new IPFRule() {
                public String getType() {
                    return type;
                }

                public String getBoundAddress() {
                    return null;
                }

                public Integer getLocalPort() {
                    return localPort;
                }

                public Integer getRemotePort() {
                    return echo.getLocalPort();
                }

                public String getHost() {
                    return "127.0.0.1";
                }
            });
            PortForwardingSession session = new PortForwardingSession(transport);
            List<String> reports = Collections.synchronizedList(new ArrayList<>());
            session.setSessionListener(new SessionEventListener() {
                public void onConnected() {
                    reports.add("connected");
                }

                public void onDisconnected() {
                    reports.add("disconnected");
                }

                public void onError(Exception exception) {
                    reports.add("error");
                }

                public void onReconnecting() {
                }

                public void onSuspended() {
                }

                public void onResumed() {
                }
            });
            session.connect();
            await(() -> !reports.isEmpty());
            assertEquals("connected", reports.get(0));
            boolean local = type.startsWith("Local");
            Socket socket = local ? new Socket()
                    : new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", localPort)));
            socket.connect(new InetSocketAddress("127.0.0.1", local ? localPort : echo.getLocalPort()), 10000);
            socket.getOutputStream().write(42);
            assertEquals(type, 42, socket.getInputStream().read());
            socket.close();
            session.disconnect();
        }
        echo.close();
    }
}
