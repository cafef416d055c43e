/*
 * Holds the open terminal, SFTP and port forwarding sessions as an Android bound service, each
 * kind in a SparseArray keyed by an int session id. onCreate gives each launcher the same tracker
 * and notification helper plus its own array, so launchers add and remove entries directly while
 * this class reads the arrays for counts and lookups. Nothing else works until onCreate has set
 * the preferences and launchers. The notification methods keep the service in the foreground with
 * a notification built from the three counts, and leave the foreground state once those arrays are
 * empty. Clients reach the instance through LocalBinder, and EventBus events start or cancel a
 * timer that stops all sessions when it elapses.
 */
package com.server.auditor.ssh.client.session.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valmenex.terminal.sessions.PortForwardingSession;
import com.valmenex.terminal.sessions.Session;
import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.utils.LogUtils;
import com.valmenex.terminal.transport.ssh.exec.CommandTask;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.events.BackgroundTimerEvent;
import com.server.auditor.ssh.client.session.events.BackgroundTimerStopEvent;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.session.service.notification.NotificationType;
import com.server.auditor.ssh.client.session.service.launchers.PortForwardingLauncher;
import com.server.auditor.ssh.client.session.service.launchers.SftpSessionLauncher;
import com.server.auditor.ssh.client.session.service.launchers.TerminalSessionHelper;
import com.server.auditor.ssh.client.session.service.launchers.TerminalSessionLauncher;
import com.server.auditor.ssh.client.ssh.config.SshConnectionSettings;
import com.server.auditor.ssh.client.ssh.options.SshSessionOptions;
import com.server.auditor.ssh.client.utils.EventBus;

import java.util.List;

import logging.core.Logger;
import org.greenrobot.eventbus.Subscribe;

public class SessionStorageService extends Service implements SessionRegistry {

    /**
     * Null while no countdown is pending. startBackgroundTimer only creates a timer while this is
     * null, and onFinish does not clear it, so a new countdown can start only after
     * stopBackgroundTimer.
     */
    private CountDownTimer backgroundTimer;
    private final LocalBinder binder = new LocalBinder();
    private NotificationHelper notifications;
    private TerminalSessionLauncher terminalLauncher;
    private TerminalSessionHelper sshLauncher;
    private final SessionTracker sessionTracker = new SessionTracker();
    private SharedPreferences preferences;
    private SftpSessionLauncher sftpLauncher;
    private PortForwardingLauncher portForwardingLauncher;

    /**
     * The same array is handed to sshLauncher in onCreate. A holder can carry only an
     * ActiveConnection, from allocateTerminalSession, before addTerminalSession attaches its
     * Session.
     */
    private final SparseArray<ConnectionHolder> connections = new SparseArray<>();
    /**
     * Shared with sftpLauncher and, like portForwardings below, counted for the notification.
     */
    private final SparseArray<SftpSession> sftpSessions = new SparseArray<>();
    private final SparseArray<PortForwardingSession> portForwardings = new SparseArray<>();
    /**
     * Shared with terminalLauncher but not counted by hasSessions, so these sessions alone neither
     * keep nor start the foreground notification.
     */
    private final SparseArray<TerminalSession> terminalSessions = new SparseArray<>();

    /**
     * Filled by registerCallback and read by getCallback; no method here removes entries.
     */
    private final SparseArray<SessionCallback> callbacks = new SparseArray<>();

    /**
     * Passed to sshLauncher in onCreate and appended to by addTerminalSession; getLog returns this
     * live builder itself.
     */
    private StringBuilder log = new StringBuilder();

    /**
     * Terminal and FileSystem sessions are closed with force set; any other session type falls
     * through and nothing is closed.
     */
    private void closeSession(SessionType sessionType, int sessionId) {
        switch (sessionType) {
            case Terminal:
                closeSshSession(sessionId, true);
                break;
            case FileSystem:
                closeSftpSession(sessionId, true);
                break;
            case Background:
                closePortForwarding(sessionId);
                break;
        }
    }

    /**
     * Decides between foreground and not. Terminal connections count through connections, not
     * terminalSessions.
     */
    private boolean hasSessions() {
        return (connections.size() != 0
                || sftpSessions.size() != 0
                || portForwardings.size() != 0);
    }

    /**
     * Yields -1 when the intent has no such extra, which onStartCommand treats as nothing to
     * close.
     */
    protected long getCloseItemId(Intent intent) {
        return intent.getLongExtra("connection_close_item", -1);
    }

    @Nullable
    public Session getTerminalSession(long sessionId) {
        // The long id is narrowed to int, so ids outside the int range wrap and look up a
        // different key.
        ConnectionHolder connection = connections.get((int) sessionId);
        if (connection != null && connection.getTerminalSession() != null) {
            return connection.getTerminalSession();
        }
        return null;
    }

    public StringBuilder getLog() {
        return log;
    }

    /**
     * Gated by the "notification" preference, which defaults to on. With nothing open it leaves
     * the foreground state and removes the notification. Otherwise it refreshes the sessions
     * notification (each session under its current name), but only if an ActiveConnection is
     * recorded for the id.
     */
    public void updateConnectionNotification(int sessionId) {
        if (!preferences.getBoolean("notification", true)) {
            return;
        }

        if (!hasSessions()) {
            stopForeground(true);
            notifications.cancel();
        } else {
            ActiveConnection connection = getActiveConnection(sessionId);
            if (connection != null) {
                updateNotification(NotificationType.NOTIFICATION_NONE);
            }
        }
    }

    /**
     * SparseArray.put replaces any holder already at this id, dropping the Session it held.
     */
    public void allocateTerminalSession(int id, ActiveConnection connection) {
        Logger.debug("allocateTerminalSessionId with active connection = %s", connection);
        ConnectionHolder holder = new ConnectionHolder();
        holder.setActiveConnection(connection);
        connections.put(id, holder);
    }

    /**
     * A later registration for the same id replaces the earlier callback.
     */
    public void registerCallback(int id, SessionCallback callback) {
        callbacks.put(id, callback);
    }

    public void closeSshSession(int id, boolean isForce) {
        sshLauncher.closeTerminalSession(id, isForce);
    }

    @Override
    public void addPortForwarding(long id, PortForwardingSession session) {
        // The id is narrowed to int. An existing session at that key is replaced without being
        // disconnected.
        portForwardings.put((int) id, session);
        updateNotification(NotificationType.NOTIFICATION_START_PORT_FORWARDING);
        portForwardingLauncher.onSessionsChanged();
    }

    @Override
    public void addSftpSession(long id, SftpSession sftpSession) {
        sftpSessions.put((int) id, sftpSession);
        updateNotification(NotificationType.NOTIFICATION_START_SFTP_SESSION);
    }

    @Override
    public void addTerminalSession(long id, Session session, boolean isUpdateNotification) {
        // Reuses the holder made by allocateTerminalSession so its ActiveConnection survives; a
        // new holder is made only when none was allocated.
        int key = (int) id;
        ConnectionHolder connection = connections.get(key);
        if (connection == null) {
            connection = new ConnectionHolder();
            connections.put(key, connection);
        }
        connection.setSession(session);

        LogUtils.appendLine(log, "SessionStorageService", String.format("put session id %d in %s", id, SessionManager.getInstance().getSessionsDescription()));

        // Callers can skip the notification refresh, but sshLauncher is told about the change
        // either way.
        if (isUpdateNotification) {
            updateNotification(NotificationType.NOTIFICATION_START_CONNECTION);
        }
        sshLauncher.onSessionsChanged();
    }

    public void closeSftpSession(long id, boolean isForce) {
        sftpLauncher.closeSession(id, isForce);
    }

    public void closeSshSessionsForConnection(Connection connection) {
        sshLauncher.closeSessionsForConnection(connection);
    }

    public void startSftpConnection(Connection connection, int sessionId, SessionCallback callback) {
        sftpLauncher.openSession(connection, sessionId, callback);
    }

    public void startPortForwarding(Connection connection, IPFRule rule, long id) {
        portForwardingLauncher.openPortForwarding(connection, rule, id);
    }

    public void startSshSession(Connection connection, SshSessionOptions options, int sessionId,
                                SessionCallback callback, boolean isForceInteract, boolean isTestSession) {
        sshLauncher.openSession(connection, options, sessionId, callback,
                isForceInteract, isTestSession);
    }

    public void startTerminalSession(Connection connection, String data, SessionCallback callback,
                                     SshConnectionSettings settings, CommandTask.ResultCallback terminalResultCallback, boolean isTestSession) {
        int sessionId = (int) connection.getId();
        terminalLauncher.openSession(connection, data, sessionId, callback, settings, terminalResultCallback, isTestSession, null);
    }

    /**
     * Calling startForeground again with the same NOTIFICATION_ID replaces the shown notification.
     * For example, with 2 connections, 0 SFTP sessions and 1 forwarding it is built from (type, 2,
     * 0, 1).
     */
    public void updateNotification(NotificationType type) {
        if (!preferences.getBoolean("notification", true)) {
            return;
        }

        if (!hasSessions()) {
            stopForeground(true);
            notifications.cancel();
        } else {
            startForeground(NotificationHelper.NOTIFICATION_ID, notifications.buildNotification(type,
                    connections.size(), sftpSessions.size(), portForwardings.size()));
        }
    }

    public SftpSession getSftpSession(long sessionId) {
        return sftpSessions.get((int) sessionId);
    }

    @Nullable
    public ActiveConnection getActiveConnection(int sessionId) {
        ConnectionHolder holder = connections.get(sessionId, null);
        return holder != null ? holder.getActiveConnection() : null;
    }

    public SessionTracker getSessionTracker() {
        return sessionTracker;
    }

    /**
     * Ids with no holder are ignored. The put stores the same holder object again, so the array
     * contents do not change.
     */
    public void updateActiveConnection(int sessionId, ActiveConnection connection) {
        Logger.debug("updateActiveConnection with ActiveConnection = %s", connection);
        ConnectionHolder connectionHolder = connections.get(sessionId);
        if (connectionHolder != null) {
            connectionHolder.setActiveConnection(connection);
            connections.put(sessionId, connectionHolder);
        }

    }

    public PortForwardingSession getPortForwarding(long sessionId) {
        return portForwardings.get((int) sessionId);
    }

    public SessionCallback getCallback(int sessionId) {
        return callbacks.get(sessionId, null);
    }

    public void stopSshSessions() {
        sshLauncher.closeAllSessions();
    }

    public ConnectionHolder getConnectionHolder(int sessionId) {
        return connections.get(sessionId, null);
    }

    public void resetSshSessions() {
        sshLauncher.closeNonLocalSessions();
    }

    public void closePortForwarding(long id) {
        // Locks on the service; the launcher's closePortForwarding then locks on the launcher as
        // well.
        synchronized (this) {
            portForwardingLauncher.closePortForwarding(id);
        }
    }

    public List<Integer> getSshSessionIds() {
        return sshLauncher.getSessionIds();
    }

    public List<Integer> getSftpSessionIds() {
        return sftpLauncher.getSessionIds();
    }

    public List<ActiveConnection> getActiveConnections() {
        return sshLauncher.getActiveConnections();
    }

    public void stopPortForwardings() {
        portForwardingLauncher.closeAllPortForwardings();
    }

    public List<Integer> getPortForwardingIds() {
        return portForwardingLauncher.getPortForwardingIds();
    }

    public void stopSftpSessions() {
        sftpLauncher.closeAllSessions();
    }

    /**
     * Unlike updateNotification it never leaves the foreground: with the preference off or nothing
     * open it does nothing.
     */
    public void startNotification() {
        if (preferences.getBoolean("notification", true) && hasSessions()) {
            startForeground(NotificationHelper.NOTIFICATION_ID,
                    notifications.buildNotification(NotificationType.NOTIFICATION_NONE,
                            connections.size(), sftpSessions.size(), portForwardings.size()));
        }
    }

    /**
     * Ignores the "notification" preference.
     */
    public void stopNotification() {
        stopForeground(true);
        notifications.cancel();
    }

    public void stopAllSessions() {
        stopSshSessions();
        stopSftpSessions();
        stopPortForwardings();
    }

    /**
     * Differs from stopAllSessions only in the terminal step, which calls closeNonLocalSessions
     * instead of closeAllSessions.
     */
    public void resetAllSessions() {
        resetSshSessions();
        stopSftpSessions();
        stopPortForwardings();
    }

    public TerminalSessionLauncher getTerminalLauncher() {
        return terminalLauncher;
    }

    public TerminalSessionHelper getSshLauncher() {
        return sshLauncher;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notifications = new NotificationHelper(this);
        // Each launcher receives the same tracker and notification helper but only its own array,
        // so it can change only that kind of session.
        sshLauncher = new TerminalSessionHelper(SessionStorageService.this,
                sessionTracker, notifications, connections);

        portForwardingLauncher = new PortForwardingLauncher(SessionStorageService.this,
                sessionTracker, notifications, portForwardings);
        sftpLauncher = new SftpSessionLauncher(SessionStorageService.this, sessionTracker,
                notifications, sftpSessions);
        terminalLauncher = new TerminalSessionLauncher(SessionStorageService.this, sessionTracker,
                notifications, terminalSessions);

        sshLauncher.setLogBuilder(log);

        // Registered last, so timer events arrive only after the arrays, preferences and launchers
        // exist.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs while sessions are still open, so the notification is rebuilt with the destroy type
        // before stopAllSessions closes them; the launchers then refresh it again as they close.
        updateNotification(NotificationType.NOTIFICATION_DESTROY_SERVICE);
        stopAllSessions();
        // The event argument is unused, so null is accepted.
        stopBackgroundTimer(null);
        EventBus.getInstance().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The two actions carry the id in the "connection_close_item" extra; a missing extra reads
        // as -1 and closes nothing.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if ("action_close_chosen_connection".equals(intent.getAction())) {
                long itemId = getCloseItemId(intent);
                if (itemId != -1) {
                    closeSession(SessionType.Terminal, (int)itemId);
                }
            } else if ("action_close_port_forwarding_rule".equals(intent.getAction())) {
                long itemId = getCloseItemId(intent);
                if (itemId != -1) {
                    closeSession(SessionType.Background, (int)itemId);
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service with these intents after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind runs once all clients have unbound; the service stops only if no counted
        // sessions remain, otherwise it keeps running.
        if (!hasSessions()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Subscribe
    public void startBackgroundTimer(BackgroundTimerEvent event) {
        // A negative delay never starts a timer.
        if (event.delay < 0) {
            return;
        }

        // Only terminal and port forwarding sessions keep the timer running; it stops everything once it elapses.
        if ((connections.size() != 0 || portForwardings.size() != 0) && backgroundTimer == null) {
            // The tick interval equals the delay and onTick is empty, so only onFinish matters.
            // For example, a delay of 60000 stops every session about a minute later unless
            // stopBackgroundTimer cancels it first.
            backgroundTimer = new CountDownTimer(event.delay, event.delay) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    stopAllSessions();
                }
            };
            backgroundTimer.start();
        }
    }

    @Subscribe
    public void stopBackgroundTimer(BackgroundTimerStopEvent event) {
        // Clearing the field lets the next BackgroundTimerEvent start a fresh countdown; the event
        // itself is not read.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * Hands clients this service object directly, which works only for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {

        public SessionStorageService getService() {
            return SessionStorageService.this;
        }

    }
}
