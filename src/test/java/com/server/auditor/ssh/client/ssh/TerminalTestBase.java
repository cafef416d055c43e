package com.server.auditor.ssh.client.ssh;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalTab;
import com.valmenex.terminal.sessions.TerminalSession;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the terminal tests share: the session service bound the way SessionManager binds it, the
 * launcher screen, stored hosts, MINA SSHD peers on loopback ports, and waits for the screens the
 * sessions start (the connection flow screen is answered through its ResultReceiver: while waiting,
 * a new peer's host key is accepted unless the test asks about it, and the success screen closes).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
    private final List<SshServer> servers = new ArrayList<>();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    ServiceController<SessionStorageService> serviceController;
    ActivityController<SshNavigationDrawerActivity> launcher;
    PublicKey acceptedKey;
    boolean trustNewPeers = true;

    @Before
    public void setUp() {
        // bound before create(), which runs the main looper: a late report of the last test's
        // session may make SessionManager bind there
        serviceController = Robolectric.buildService(SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SessionStorageService.class),
                serviceController.get().onBind(null));
        serviceController.create();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bash_bin", "/bin/sh").apply();
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        serviceController.destroy();
        db.close();
        for (SshServer server : servers) {
            server.stop(true);
        }
    }

    protected SshServer startServer() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password) && events.add("login " + user));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(acceptedKey, key) && events.add("key " + user));
        // the shell runs on pipes: its pty modes get the CR-to-NL of a real terminal, as typing sends CR
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i") {
            @Override
            public Command createShell(ChannelSession channel) {
                channel.getEnvironment().getPtyModes().put(PtyMode.ICRNL, 1);
                return super.createShell(channel);
            }
        });
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.setCommandFactory((channel, command) -> new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", command).createShell(channel));
        server.start();
        servers.add(server);
        return server;
    }

    protected long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insertOrThrow(table, null, values);
    }

    /** A stored SSH host on the loopback address. */
    long sshHost(int port, Object... identityColumns) {
        long identity = insert("identity", identityColumns);
        long config = insert("ssh_config", "port", port, "identity_id", identity, "env_variables", "{\"GREETING\":\"hello-env\"}");
        return insert("hosts", "address", "127.0.0.1", "alias", "peer" + port, "ssh_config_id", config);
    }

    Host host(long id) {
        return AppServices.getInstance().getHostsDBAdapter().getApplicationModel(id);
    }

    /** Answers what the user settles at once: a new peer's host key (yes, while trusted) and the success screen. */
    public static void settle(boolean trustNewPeers) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).peekNextStartedActivity()) != null && ("action_success".equals(next.getAction())
                || trustNewPeers && "action_prompt_yes_no".equals(next.getAction())); ) {
            answer(shadowOf(app).getNextStartedActivity(), "action_success".equals(next.getAction()) ? 7 : 1, null);
        }
    }

    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            shadowOf(getMainLooper()).idle();
            settle(trustNewPeers);
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen started with one of the actions (prompt screen) or the terminal screen (null). */
    Intent awaitStarted(String... actions) {
        Intent[] found = new Intent[1];
        await(() -> {
            settle(trustNewPeers);
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && "action_failed".equals(intent.getAction()) && !List.of(actions).contains("action_failed")) {
                fail(intent.getStringExtra("message"));
            }
            boolean terminal = intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(TerminalActivity.class.getName());
            for (String action : actions) {
                terminal |= intent != null && action.equals(intent.getAction());
            }
            found[0] = terminal ? intent : null;
            return found[0] != null;
        });
        return found[0];
    }

    static void answer(Intent prompt, int code, android.os.Bundle data) {
        ((ResultReceiver) prompt.getParcelableExtra("handler")).send(code, data);
    }

    /** Types the password on a password or keyboard-interactive prompt and confirms it. */
    void answerPassword(Intent prompt, String password) {
        android.os.Bundle answer = new android.os.Bundle();
        answer.putString("password", password);
        answer(prompt, "action_prompt_password".equals(prompt.getAction()) ? 3 : 8, answer);
        answer(prompt, 1, null);
    }

    /** Waits for the terminal screen and its session id. */
    int awaitTerminal() {
        return awaitStarted().getIntExtra("parameter_history", -1);
    }

    /** Opens the terminal screen of the session, types the command on its tab's view and waits for the output. */
    void typeOnScreen(int sessionId, String command, String expectedOutput) {
        Intent intent = new Intent(app, TerminalActivity.class).putExtra("parameter_history", sessionId);
        TerminalActivity screen = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        screen.getSupportFragmentManager().getFragments().stream().filter(page -> page instanceof TerminalTab)
                .map(page -> ((TerminalTab) page).getTerminalView()).findFirst().get()
                .onCreateInputConnection(new EditorInfo()).commitText(command + "\n", 1);
        await(() -> session.getEmulator().getText().contains(expectedOutput));
    }
}
