package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionDisconnectEvent;
import com.server.auditor.ssh.client.ssh.options.SshSessionOptions;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.view.TerminalView;

import org.greenrobot.eventbus.Subscribe;

/**
 * The terminal screen: shows the session given by the extra "parameter_history" (its session id)
 * and sends what is typed to it; it closes when the session is closed.
 */
public class TerminalActivity extends AppCompatActivity {

    /** Posted when the SFTP page of the terminal screen is shown. */
    public static class SftpPageShownEvent {
    }

    private TerminalView terminalView;
    private int sessionId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        terminalView = new TerminalView(this);
        setContentView(terminalView);
        EventBus.getInstance().register(this);
        showSession(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSession(intent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private void showSession(Intent intent) {
        sessionId = intent.getIntExtra("parameter_history", -1);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        if (session == null) {
            finish();
            return;
        }
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
        if (connection != null) {
            setTitle(connection.getHeaderText());
        }
        terminalView.setTextSize(new SshSessionOptions(PreferenceManager.getDefaultSharedPreferences(this), getAssets(),
                connection, getResources().getDisplayMetrics().scaledDensity).getFontSize());
        terminalView.attachSession(session);
        terminalView.requestFocus();
    }

    @Subscribe
    public void onSessionDisconnect(SessionDisconnectEvent event) {
        if (event.sessionType == SessionType.Terminal && event.connectionId == sessionId) {
            finish();
        }
    }
}
