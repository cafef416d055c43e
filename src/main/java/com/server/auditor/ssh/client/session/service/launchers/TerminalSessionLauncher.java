/*
 * openSession configures an SshTransportFactory from the connection and the given settings and
 * builds a FullSshTransport that carries the command. It wraps the transport in a TerminalSession,
 * stores it in the shared map under sessionId and connects. The state listener removes the entry
 * on disconnect or error; on error the result callback receives an empty string. Test sessions
 * also attach a log line listener. The two static methods move a log line onto the main thread and
 * publish it as a ConnectionLogsEvent.
 */
package com.server.auditor.ssh.client.session.service.launchers;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.events.ConnectionLogsEvent;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.ssh.builder.SshTransportFactory;
import com.server.auditor.ssh.client.ssh.config.SshConnectionSettings;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.listeners.terminal.SessionStateListener;
import com.valmenex.terminal.transport.ssh.FullSshTransport;
import com.valmenex.terminal.transport.ssh.exec.CommandTask;

/**
 * Runs a command on a host: an SSH terminal session whose command runs on an exec channel once
 * connected, its output handed to the ResultCallback ("" when the connection fails); the
 * connection is closed once the output is read.
 */
public class TerminalSessionLauncher extends AbstractSessionHelper<TerminalSession> {

    public TerminalSessionLauncher(SessionStorageService service, SessionTracker sessionTracker,
                                   NotificationHelper notificationHelper, SparseArray<TerminalSession> sessions) {
        super(service, sessionTracker, notificationHelper, sessions);
    }

    /** On the main thread: the log line (pair.second) goes to the connection screen. */
    public static void postLogLine(Pair pair) {
        // String.valueOf turns a null second element into the text "null" rather than throwing.
        EventBus.getInstance().post(new ConnectionLogsEvent(String.valueOf(pair.second)));
    }

    public static void logLineReceived(Pair pair) {
        // Each call creates a Handler on the main looper and posts the pair wrapped in a
        // PairRunnable. The work therefore runs later on the main thread, not on the caller's
        // thread.
        new Handler(Looper.getMainLooper()).post(new PairRunnable(pair));
    }

    public void openSession(Connection connection, String command, int sessionId, SessionCallback callback,
                            SshConnectionSettings settings, CommandTask.ResultCallback resultCallback,
                            boolean isTestSession, SshUserInfo userInfo) {
        // The resultCallback goes into the factory here, so output delivery is tied to the
        // transport. Timeouts, compression and keep-alive come from the settings argument, not
        // from the connection.
        SshTransportFactory factory = new SshTransportFactory(connection.getUri(),
                connection.getSafeSshProperties().getIdentity(), null, resultCallback);
        factory.setConnectTimeout(settings.getConnectTimeout());
        factory.setCompressionLevel(settings.getCompressionLevel());
        factory.setServerAliveInterval(settings.getServerAliveInterval());
        factory.setServerAliveCountMax(settings.getServerAliveCountMax());
        factory.setProxy(connection.getSafeSshProperties().getProxy());
        factory.setUserInfo(userInfo);
        // The jump host is looked up by the SSH properties' database id; a null result leaves the
        // chain empty.
        factory.setChainHosts(AppServices.getInstance().getChainHostsDBAdapter()
                .getChainHostAppModelByConfigId(connection.getSafeSshProperties().getDbId()));
        FullSshTransport transport = factory.buildTransport();
        // The command must be set before the session is built and connected, because it runs once
        // the connection is up.
        transport.setCommand(command);
        if (isTestSession) {
            transport.setLogLineListener(LogLineReceivedListener.INSTANCE);
        }
        TerminalSession session = new TerminalSession(transport, settings.getCharset(), false);
        // The session is stored before connect, so it sits in the map while connecting. Disconnect
        // and error both remove it, so an entry lives from here until one of those arrives.
        sessions.put(sessionId, session);
        session.setSessionStateListener(new SessionStateListener() {
            @Override
            public void onPause() {
            }

            @Override
            public void onDisconnect() {
                sessions.remove(sessionId);
                // callback is optional and checked each time. resultCallback is used without a
                // check in onError, so it must be supplied.
                if (callback != null) {
                    callback.onSessionClosed(session);
                }
            }

            @Override
            public void onConnect() {
                if (callback != null) {
                    callback.onSessionStarted(session);
                }
            }

            @Override
            public void onError(Exception e) {
                sessions.remove(sessionId);
                // Callers get "" for a failed connection, the same value as a command that printed
                // nothing.
                resultCallback.onResult("");
                if (callback != null) {
                    callback.onSessionFailed(0);
                }
            }

            @Override
            public void onTerminalReady() {
            }

            @Override
            public void onResume() {
            }
        });
        session.connect();
    }
}
