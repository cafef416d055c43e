/*
 * Manages terminal sessions for a service. openSession reads a connection's type and asks the user
 * to pick one when it is undecided. It then validates ssh connections, configures a transport
 * builder and passes it to createAndConnectTerminal, which builds a TerminalSession, attaches a
 * state listener and connects. Mosh runs in two stages: a mosh-server command runs through the
 * terminal launcher, its reply is parsed for a port and key, and a mosh client transport is then
 * built on the handler's thread. The shared sessions SparseArray, keyed by session id, is what the
 * close methods read and trim, and SshUserInfo callbacks re-enter openSession after an identity,
 * connection type or retry choice.
 */
package com.server.auditor.ssh.client.session.service.launchers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.utils.LogUtils;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.listeners.terminal.SessionStateListener;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.core.base.LoggingTransport;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.fragments.history.HostUpdatedEvent;
import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.events.ConnectionLogsEvent;
import com.server.auditor.ssh.client.session.events.SessionConnectEvent;
import com.server.auditor.ssh.client.session.events.SessionDisconnectEvent;
import com.server.auditor.ssh.client.session.events.SessionStartedEvent;
import com.server.auditor.ssh.client.session.service.ConnectionHolder;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.session.service.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.options.SshSessionOptions;
import com.server.auditor.ssh.client.ssh.terminal.history.HistorySender;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;
import com.server.auditor.ssh.client.ssh.local.LocalTransportProvider;
import com.server.auditor.ssh.client.ssh.transport.factories.mosh.MoshClientTransportFactory;
import com.server.auditor.ssh.client.ssh.transport.factories.mosh.MoshStubTransportFactory;
import com.server.auditor.ssh.client.ssh.builder.EnvironmentSshTransportFactory;
import com.server.auditor.ssh.client.ssh.transport.factories.telnet.TelnetTransportProvider;
import com.server.auditor.ssh.client.ssh.transport.terminal.TerminalSessionBuilder;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import timber.log.Timber;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens, tracks and closes terminal sessions stored in sessions by session id, choosing
 * an ssh, mosh, local or telnet transport from the connection type.
 */
public class TerminalSessionHelper extends AbstractSessionHelper<ConnectionHolder> {

    /**
     * Debug log buffer supplied through setLogBuilder; deleteSession appends to it only when it is
     * non-null.
     */
    private StringBuilder logBuilder;
    /**
     * Bound to the looper of the thread that constructs the helper; handleMoshServerOutput uses it
     * to run startMoshClient on that thread.
     */
    private Handler handler;

    public TerminalSessionHelper(SessionStorageService service,
                                 SessionTracker sessionTracker,
                                 NotificationHelper notificationHelper,
                                 SparseArray<ConnectionHolder> sessions) {
        super(service, sessionTracker, notificationHelper, sessions);
        // The no-argument Handler constructor binds to the current thread's Looper and throws if
        // that thread has none, so the helper must be created on a looper thread.
        handler = new Handler();
    }

    /**
     * Turns the ssh config's JSON object of variables into a map, so {"LANG":"C"} yields LANG
     * mapped to C. The result is never null: null or empty input makes Gson return null, and
     * malformed JSON throws JsonSyntaxException, which is swallowed; both leave the empty map.
     */
    @NonNull
    private Map<String, String> parseEnvironmentVariables(SshProperties sshConfig) {
        Map<String, String> env = new HashMap<>();

        // The anonymous TypeToken subclass keeps the generic Map<String, String> type, which
        // erasure would otherwise drop, so Gson builds string values rather than guessing types.
        final Type mapType = new TypeToken<Map<String, String>>() {
        }.getType();
        final String envConfig = sshConfig.getEnvironmentVariables();

        try {
            final Map<String, String> tempMap = new Gson().fromJson(envConfig, mapType);
            // Gson returns null rather than an empty map for null or empty input, so the empty
            // default is kept in that case.
            if (tempMap != null) {
                env = tempMap;
            }
        } catch (JsonSyntaxException ignore) {
        }

        return env;
    }

    /**
     * The long id is narrowed to int to match the SparseArray's int keys, and deleting an absent
     * key does nothing. The closed notification is optional, but onSessionsChanged always runs so
     * listeners of the base class see the new session set.
     */
    private void deleteSession(long activeConnectionId, boolean isNeedShowMessage) {
        sessions.delete((int) activeConnectionId);
        if (logBuilder != null) {
            LogUtils.appendLine(logBuilder, "TerminalSessionHelper", String.format("delete session id %d in %s",
                    activeConnectionId, SessionManager.getInstance().getSessionsDescription()));
        }
        if (isNeedShowMessage) {
            service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        }
        onSessionsChanged();
    }

    /**
     * Called once per closed session by closeTerminalSession and closeNonLocalSessions. It posts a
     * last-connection record built from the active connection, bumps the stored history count, and
     * pushes the new count as the "History" analytics user property.
     */
    private void recordConnectionHistory(ActiveConnection activeConnection) {
        AppServices.getInstance().getLastConnectionApiAdapter().postItem(new LastConnectionDbModel(activeConnection));
        AppPreferences.getInstance().incrementHistoryCount();
        AnalyticsTracker.getInstance().setUserProperty("History", AppPreferences.getInstance().getHistoryCount());
    }

    /**
     * First mosh stage. It runs the server command over an ssh terminal launch under this session
     * id and hands the command output to handleMoshServerOutput. It then builds a
     * TerminalSessionBuilder around a MoshStubTransportFactory with the session's display options;
     * the built session is not kept and any build exception is ignored.
     */
    private void startMoshTransport(@NonNull Connection connection,
                                    @NonNull SshSessionOptions sessionOptions,
                                    @NonNull Integer sessionId,
                                    @NonNull SessionCallback sessionCallback,
                                    boolean isNeedUpdateOsType,
                                    boolean isEnabledTerminalLogging,
                                    SshUserInfo sshUserInfo) {
        // TextUtils.isEmpty treats null and "" alike, so either one selects the built-in
        // mosh-server command; otherwise the host's own command is used as given.
        service.getTerminalLauncher().openSession(connection, !TextUtils.isEmpty(connection.getSafeSshProperties().getMoshServerCommand())
                        ? connection.getSafeSshProperties().getMoshServerCommand() : "mosh-server new -s -l LANG=en_US.UTF-8",
                sessionId, null, sessionOptions,
                commandResult -> handleMoshServerOutput(connection, sessionId, sessionOptions,
                        isNeedUpdateOsType, sshUserInfo, sessionCallback, isEnabledTerminalLogging, commandResult),
                isEnabledTerminalLogging, sshUserInfo);
        MoshStubTransportFactory moshTransportFactoryStub = new MoshStubTransportFactory();
        TerminalSessionBuilder terminalConfigurator = new TerminalSessionBuilder(sessionId, service, sessionOptions.getFontSize(),
                sessionOptions.getFontFamily(), sessionOptions.getCursorStyle(), sessionOptions.getBellMode(),
                ColorSchemes.getColorScheme(sessionOptions.getColorSchemeName()), moshTransportFactoryStub);

        terminalConfigurator.setTerminalType(TerminalType.fromName(sessionOptions.getTerminalType().toLowerCase()));
        terminalConfigurator.setKeyMapping(sessionOptions.getKeyMapping());
        try {
            terminalConfigurator.build();
        } catch (Exception ignored) {}
    }

    /**
     * Second mosh stage. A reply such as "A B 60001 K" trims and splits on runs of whitespace into
     * four tokens, giving port "60001" and key "K". An empty reply or any other token count closes
     * the session without a notification and shows the mosh server error.
     */
    private void handleMoshServerOutput(@NonNull Connection connection,
                                        @NonNull Integer sessionId,
                                        @NonNull SshSessionOptions sessionOptions,
                                        boolean isNeedUpdateOsType,
                                        SshUserInfo sshUserInfo,
                                        @NonNull SessionCallback sessionCallback,
                                        boolean isEnabledTerminalLogging,
                                        String commandResult) {
        if (!TextUtils.isEmpty(commandResult)) {
            // The server reply has four tokens; the third is the port and the fourth the session key
            String[] data = commandResult.trim().split("\\s+");
            if (data.length == 4) {
                String port = data[2];
                String sessionKey = data[3];

                // The client starts on the handler's thread rather than on the thread that
                // delivered the command result, and the early return keeps the error path below
                // from running.
                handler.post(() -> startMoshClient(connection, port, sessionKey, sessionId,
                        sessionOptions, isNeedUpdateOsType, sshUserInfo, sessionCallback,
                        isEnabledTerminalLogging));
                return;
            }
        }

        // Reached for every reply that is empty or does not split into exactly four tokens.
        closeTerminalSession(sessionId, false);
        sshUserInfo.showError(AppServices.getInstance().getContext().getString(R.string.mosh_server_error));
    }

    /**
     * Builds the mosh client transport from the host, the parsed port and key, and the ssh charset
     * (UTF-8 when empty), then reuses the common build-and-connect path used by the other
     * transports.
     */
    private void startMoshClient(@NonNull Connection connection,
                                 String port,
                                 String sessionKey,
                                 @NonNull Integer sessionId,
                                 @NonNull SshSessionOptions sessionOptions,
                                 boolean isNeedUpdateOsType,
                                 SshUserInfo sshUserInfo,
                                 @NonNull SessionCallback sessionCallback,
                                 boolean isEnabledTerminalLogging) {
        String charset = connection.getSafeSshProperties().getCharset();
        final String charsetName = (TextUtils.isEmpty(charset)
                ? "UTF-8" : charset);
        MoshClientTransportFactory moshClientTransportFactory = new MoshClientTransportFactory(connection.getHost(),
                port, sessionKey, charsetName);

        createAndConnectTerminal(moshClientTransportFactory, sessionId, sessionOptions, connection,
                isNeedUpdateOsType, sshUserInfo, sessionCallback, isEnabledTerminalLogging);
    }

    /**
     * Shared final step for all transports. It builds the TerminalSession from the display options
     * and the given transport builder, then hands it to setupTerminalCallbacks. If the build
     * throws, only ssh connections get an error dialog, every type gets onSessionFailed(0), and
     * nothing more happens.
     */
    private void createAndConnectTerminal(BaseTransportBuilder transportFactory,
                                          @NonNull Integer sessionId,
                                          @NonNull SshSessionOptions sessionOptions,
                                          @NonNull Connection connection,
                                          boolean isNeedUpdateOsType,
                                          SshUserInfo sshUserInfo,
                                          @NonNull SessionCallback sessionCallback,
                                          boolean isEnabledTerminalLogging) {
        TerminalSessionBuilder terminalConfigurator = new TerminalSessionBuilder(sessionId, service, sessionOptions.getFontSize(),
                sessionOptions.getFontFamily(), sessionOptions.getCursorStyle(), sessionOptions.getBellMode(),
                ColorSchemes.getColorScheme(sessionOptions.getColorSchemeName()), transportFactory);
        String charset = connection.getCharset();
        // The connection's own charset is used here, with UTF-8 when it is null or empty.
        terminalConfigurator.setCharset(TextUtils.isEmpty(charset) ? "UTF-8" : charset);
        // The terminal type name is lowercased before lookup, so "XTERM" and "xterm" resolve the
        // same.
        terminalConfigurator.setTerminalType(TerminalType.fromName(sessionOptions.getTerminalType().toLowerCase()));
        terminalConfigurator.setKeyMapping(sessionOptions.getKeyMapping());
        terminalConfigurator.setDetectOsType(isNeedUpdateOsType);

        // Stays null when build threw, which is what stops the method after the failure has been
        // reported.
        TerminalSession terminalSession = null;
        try {
            terminalSession = terminalConfigurator.build();
        } catch (Exception e) {
            e.printStackTrace();
            if (connection.getType() == ConnectionType.ssh) {
                sshUserInfo.showError(
                        service.getString(R.string.failed_on_create_terminal_session));
            }
            sessionCallback.onSessionFailed(0);
        }

        if (terminalSession == null) {
            return;
        }

        setupTerminalCallbacks(sessionOptions, sessionId, sessionCallback, isNeedUpdateOsType,
                isEnabledTerminalLogging, sshUserInfo, terminalSession);
    }

    /**
     * Prepares a built session and connects it. connect is the last step, so log forwarding,
     * scrollback size and the state listener are all in place before any state event can arrive.
     */
    private void setupTerminalCallbacks(@NonNull SshSessionOptions sessionOptions,
                                        @NonNull Integer sessionId,
                                        @NonNull SessionCallback sessionCallback,
                                        boolean isNeedUpdateOsType,
                                        boolean isEnabledTerminalLogging,
                                        SshUserInfo sshUserInfo,
                                        TerminalSession terminalSession) {
        if (isEnabledTerminalLogging) {
            // Each log line is reposted to the main looper, so ConnectionLogsEvent reaches the
            // EventBus on the main thread; only the text half of the pair is sent and the integer
            // half is dropped.
            terminalSession.getTransport().setLogLineListener(new LoggingTransport.LogLineListener() {
                @Override
                public void onLogLineReceived(final Pair<Integer, String> logLine) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ConnectionLogsEvent event = new ConnectionLogsEvent(logLine.second);
                            EventBus.getInstance().post(event);
                        }
                    });
                }
            });
        }
        terminalSession.getEmulator().setScrollbackSize(sessionOptions.getScrollbackSize());
        terminalSession.setSessionStateListener(new SessionStateListener() {
            @Override
            public void onPause() {
                // onPause and onResume both post the same OnPauseResumeMoshEvent, so receivers
                // must read the session's paused flag to tell which one happened.
                terminalSession.setPaused(true);
                EventBus.getInstance().post(new MoshClientSessionTransport.OnPauseResumeMoshEvent());
            }

            @Override
            public void onDisconnect() {
                // The callback hears of the close first; the active connection is read before
                // closeTerminalSession deletes the entry, and only ssh and telnet connections get
                // the disconnected notice.
                sessionCallback.onSessionClosed(terminalSession);
                final ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                closeTerminalSession(sessionId, true);
                if (activeConnection != null && (activeConnection.getType() == ConnectionType.ssh ||
                        activeConnection.getType() == ConnectionType.telnet)) {
                    sshUserInfo.notifyDisconnected();
                }
            }

            @Override
            public void onConnect() {
                Timber.d("onConnect() called");
                // Without an active connection nothing happens. Otherwise a one-shot
                // ConnectListener is registered, and notifyConnected is then fired for ssh, local
                // and telnet types.
                final ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (activeConnection != null) {
                    sshUserInfo.setConnectListener(new SshUserInfo.ConnectListener() {
                        @Override
                        public void onConnected() {
                            // The listener clears itself first, so it runs at most once per
                            // registration.
                            sshUserInfo.setConnectListener(null);
                            // If the session was removed before this fires, as when a disconnect
                            // raced the connect, only a warning is logged and no start events are
                            // sent.
                            if (SessionManager.getInstance().getTerminalSession(sessionId) != null) {
                                LogUtils.appendLine(logBuilder, "TerminalSessionHelper", String.format("onConnect session id %d", sessionId));
                                // Host with a stored record and a live session: the record's OS
                                // model is used. Local connection without one: the android model.
                                // Any other case leaves the OS model unchanged.
                                if (isNeedUpdateOsType) {
                                    if (activeConnection.getHostId() != null) {
                                        HostDBModel hostDBModel = AppServices
                                                .getInstance()
                                                .getHostsDBAdapter()
                                                .getItemByLocalId(activeConnection.getHostId());
                                        if (terminalSession.isConnected() && hostDBModel != null) {
                                            sessionTracker.updateOsModel(activeConnection, sessionId, hostDBModel.getOsModelType());
                                        } else if (terminalSession.isConnected() && activeConnection.getType() == ConnectionType.local) {
                                            sessionTracker.updateOsModel(activeConnection, sessionId, HostIconFactory.OsModel.android);
                                        }
                                    } else if (terminalSession.isConnected() && activeConnection.getType() == ConnectionType.local) {
                                        sessionTracker.updateOsModel(activeConnection, sessionId, HostIconFactory.OsModel.android);
                                    }
                                }
                                // The start callback runs before the SessionStartedEvent and
                                // SessionConnectEvent are posted.
                                sessionCallback.onSessionStarted(terminalSession);
                                LogUtils.appendLine(logBuilder, "TerminalSessionHelper", String.format("after start session id %d", sessionId));
                                EventBus.getInstance().post(new SessionStartedEvent());
                                SessionConnectEvent event = new SessionConnectEvent(
                                        SessionType.Terminal, activeConnection, terminalSession, sessionId);
                                EventBus.getInstance().post(event);
                            } else {
                                Timber.w("DisconnectRace useless onConnect call");
                            }
                        }
                    });

                    if (activeConnection.getType() == ConnectionType.ssh
                            || activeConnection.getType() == ConnectionType.local
                            || activeConnection.getType() == ConnectionType.telnet) {
                        sshUserInfo.notifyConnected();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // The failed status and the transport's error message are stored before the
                // session is closed. The error dialog is shown only for ssh, local and telnet,
                // while closing with a notification and onSessionFailed(0) happen in every case.
                final ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (activeConnection != null) {
                    if (activeConnection.getType() == ConnectionType.ssh
                            || activeConnection.getType() == ConnectionType.local
                            || activeConnection.getType() == ConnectionType.telnet) {
                        sshUserInfo.showError(terminalSession.getTransport().getErrorMessage());
                    }

                    activeConnection.setConnectionStatus(ConnectionStatus.failed);
                    activeConnection.setErrorMessage(terminalSession.getTransport().getErrorMessage());
                }

                closeTerminalSession(sessionId, true);
                sessionCallback.onSessionFailed(0);
            }

            @Override
            public void onTerminalReady() {
                // Mosh connections are skipped entirely. For the others, the detected OS and a
                // success status are stored first; Telnet and MOSH transports stop there.
                // Ssh-style transports then update the tracker when asked, save the OS on the host
                // record, and store and send the history commands.
                final ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);

                if (activeConnection != null && !activeConnection.getSafeSshProperties().isUseMosh()) {
                    activeConnection.setOsModelType(HostIconFactory.fromOsType(terminalSession.getOsType()));
                    activeConnection.setConnectionStatus(ConnectionStatus.success);

                    if (terminalSession.getTransportType() == TransportType.Telnet
                            || terminalSession.getTransportType() == TransportType.MOSH) {
                        return;
                    }

                    OsType osType = terminalSession.getOsType();
                    if (terminalSession.isConnected() && isNeedUpdateOsType) {
                        sessionTracker.updateOsModel(activeConnection, sessionId, HostIconFactory.fromOsType(osType));
                    }

                    if (activeConnection.getHostId() != null) {
                        HostDBModel hostDBModel = AppServices.getInstance().getHostsDBAdapter().getItemByLocalId(activeConnection.getHostId());
                        // A host id with no stored record ends the method here, so history
                        // commands are neither stored nor sent; a connection with no host id skips
                        // to the history step.
                        if (hostDBModel == null) {
                            return;
                        }
                        hostDBModel.setOsModelType(HostIconFactory.fromOsType(terminalSession.getOsType()));
                        AppServices.getInstance().getHostApiAdapter().putItem(hostDBModel);
                    }

                    activeConnection.setHistoryCommands(terminalSession.getHistoryCommands());
                    // HistorySender runs on its own new thread, not on the thread delivering the
                    // ready event.
                    new Thread(new HistorySender(terminalSession.getHistoryCommands())).start();
                }
            }

            @Override
            public void onResume() {
                terminalSession.setPaused(false);
                EventBus.getInstance().post(new MoshClientSessionTransport.OnPauseResumeMoshEvent());
            }
        });
        terminalSession.connect();
    }

    /**
     * Empties the whole array at once, unlike deleteSession's single key, then shows one closed
     * notification and reports the change. logBuilder is passed to LogUtils without a null check.
     */
    private void clearSessions() {
        LogUtils.appendLine(logBuilder, "TerminalSessionHelper", String.format("clear sessions list"));
        sessions.clear();
        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        onSessionsChanged();
    }

    /**
     * Iterates by index and reads each entry through its key, so results come in ascending key
     * order. Entries with no active connection are skipped, so the list can be shorter than
     * sessions.
     */
    public List<ActiveConnection> getActiveConnections() {
        List<ActiveConnection> activeConnections = new ArrayList<>(sessions.size());
        for (int sessionListEntry = 0; sessionListEntry < sessions.size(); sessionListEntry += 1) {
            int id = sessions.keyAt(sessionListEntry);
            ConnectionHolder holder = sessions.get(id);

            if (holder.getActiveConnection() != null) {
                activeConnections.add(holder.getActiveConnection());
            }
        }

        return activeConnections;
    }

    /**
     * Does nothing for an unknown id. Otherwise it records history and tells the tracker when an
     * active connection exists, disconnects the terminal session when one exists, posts a
     * disconnect event in both cases, and always deletes the entry.
     */
    public void closeTerminalSession(int sessionId, boolean isNeedShowMessage) {
        Timber.d("closeTerminalSession");
        ConnectionHolder holder = sessions.get(sessionId);
        if (holder != null) {
            TerminalSession terminalSession = holder.getTerminalSession();
            ActiveConnection activeConnection = holder.getActiveConnection();
            if (activeConnection != null) {
                recordConnectionHistory(activeConnection);
                EventBus.getInstance().post(new HostUpdatedEvent());
                Timber.d("historyUpdateEvent closeTerminalSessionId");
                sessionTracker.onSessionClosed(activeConnection, sessionId);
            }
            if (terminalSession != null) {
                // A full sync starts only after a disconnect that did not throw; an exception here
                // is printed and the entry is still deleted below.
                try {
                    terminalSession.disconnect();
                    Timber.d("Post Event SessionDisconnected");
                    EventBus.getInstance().post(new SessionDisconnectEvent(SessionType.Terminal, sessionId));
                    AppServices.getInstance().getSyncServiceHelper().startFullSync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // An entry without a terminal session, such as a host still at a prompt, still
                // gets a disconnect event.
                EventBus.getInstance().post(new SessionDisconnectEvent(SessionType.Terminal, sessionId));
            }
            deleteSession(sessionId, isNeedShowMessage);
        }
    }

    /**
     * Matches sessions whose host id equals the connection's id and closes each one by its active
     * connection's own id, used as the session key. One closed notification follows on top of the
     * one each closeTerminalSession call shows.
     */
    public void closeSessionsForConnection(Connection connection) {
        List<ActiveConnection> activeConnectionList = new ArrayList<>(sessions.size());
        // Matching sessions are collected first and closed afterwards, because
        // closeTerminalSession deletes entries from sessions, which would shift the
        // SparseArray indexes in the middle of the loop.
        for (int sessionListEntry = 0; sessionListEntry < sessions.size(); sessionListEntry += 1) {
            int id = sessions.keyAt(sessionListEntry);
            ConnectionHolder sessionListEntryHolder = sessions.get(id);
            ActiveConnection activeConnection = sessionListEntryHolder.getActiveConnection();

            if (activeConnection != null && activeConnection.getHostId() != null
                    && activeConnection.getHostId().equals(connection.getId())) {
                activeConnectionList.add(activeConnection);
            }
        }

        for (ActiveConnection activeConnection : activeConnectionList) {
            closeTerminalSession((int) activeConnection.getId(), true);
        }
        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
    }

    /**
     * Entry point for a new or resumed session. It creates a fresh SshUserInfo with a callback and
     * then dispatches on connection type. The identity, connection type and retry callbacks all
     * call openSession again with the same options, so a session can loop through prompts before a
     * transport is built.
     */
    public void openSession(@NonNull Connection connection,
                            @NonNull SshSessionOptions sessionOptions,
                            @NonNull Integer sessionId,
                            @NonNull SessionCallback sessionCallback,
                            boolean isNeedUpdateOsType,
                            boolean isEnabledTerminalLogging) {
        final SshUserInfo.SshUserInfoCallback userInfoCallback = new SshUserInfo.SshUserInfoCallback() {
            @Override
            public void onIdentitySelected(Identity identity) {
                // applyIdentity comes from the base class; the resulting connection is registered
                // with the service under the same session id before reopening.
                ActiveConnection activeConnectionWithIdentity = new ActiveConnection(applyIdentity(identity, connection));
                service.updateActiveConnection(sessionId, activeConnectionWithIdentity);
                openSession(activeConnectionWithIdentity, sessionOptions, sessionId,
                        sessionCallback, isNeedUpdateOsType, isEnabledTerminalLogging);
            }

            @Override
            public void onRetry() {
                // The session id is looked up again for this connection and can differ from
                // sessionId; the reopen uses the looked-up id.
                int reuseSessionId = SessionManager.getInstance().findSessionId(connection);
                if (connection != null) {
                    openSession(connection, sessionOptions, reuseSessionId, sessionCallback,
                            isNeedUpdateOsType, isEnabledTerminalLogging);
                } else {
                    onCancel();
                }
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean useMosh) {
                // The connection's type is changed in place, and the cast requires the passed
                // connection to be an ActiveConnection.
                setConnectionType(connection, connectionType, useMosh);
                service.updateActiveConnection(sessionId, (ActiveConnection) connection);
                openSession(connection, sessionOptions, sessionId, sessionCallback, isNeedUpdateOsType,
                        isEnabledTerminalLogging);
            }

            @Override
            public void onCancel() {
                // The terminal session is fetched before closeTerminalSession deletes the entry,
                // so its listener can be detached afterwards and later events from it can no
                // longer call back into this helper.
                final ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (activeConnection != null) {
                    activeConnection.setConnectionStatus(ConnectionStatus.canceled);
                }
                final TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession(sessionId);
                sessionCallback.onSessionFailed(0);
                closeTerminalSession(sessionId, true);
                EventBus.getInstance().post(new HostUpdatedEvent());
                if (terminalSession != null) {
                    terminalSession.setSessionStateListener(null);
                }
            }
        };

        SshUserInfo sshUserInfo = new SshUserInfo(service, connection, notificationHelper,
                userInfoCallback, sessionId, isNeedUpdateOsType,
                isEnabledTerminalLogging);

        if (isEnabledTerminalLogging) {
            sshUserInfo.enableLogging();
        }

        BaseTransportBuilder factory = null;
        // both_ssh_telnet and none stop here after asking; the user's choice returns through
        // onConnectionTypeSelected, which calls openSession again.
        switch (connection.getType()) {
            case both_ssh_telnet:
            case none:
                sshUserInfo.chooseConnectionType();
                return;

            case ssh:
                // validateConnection comes from the base class; when it returns false, no
                // transport is built.
                if (!validateConnection(connection, sshUserInfo)) {
                    return;
                }
                Identity identity = connection.getSshProperties().getIdentity();

                // The mosh path returns at once; its terminal is built later, from the server's
                // reply.
                if (connection.getSafeSshProperties().isUseMosh()) {
                    startMoshTransport(connection, sessionOptions, sessionId, sessionCallback,
                            isNeedUpdateOsType, isEnabledTerminalLogging, sshUserInfo);
                    return;
                }

                EnvironmentSshTransportFactory sshTransportFactory =
                        new EnvironmentSshTransportFactory(connection.getUri(), identity);
                factory = sshTransportFactory;
                // The per-host agent-forwarding flag counts only when the global preference is
                // enabled.
                boolean agentForwarding = AppPreferences.getInstance().isAgentForwardingEnabled()
                        && connection.getSshProperties().isUseAgentForwarding();

                // Variables come from the JSON parse above, so bad or missing JSON yields an empty
                // environment, not an error.
                sshTransportFactory.setEnvironment(parseEnvironmentVariables(connection.getSshProperties()));
                sshTransportFactory.setForwardingFlags(agentForwarding, sessionOptions.getForwardX11());
                sshTransportFactory.setCompressionLevel(sessionOptions.getCompressionLevel());
                sshTransportFactory.setUserInfo(sshUserInfo);
                sshTransportFactory.setServerAliveInterval(sessionOptions.getServerAliveInterval());
                sshTransportFactory.setServerAliveCountMax(sessionOptions.getServerAliveCountMax());
                String charset = connection.getSshProperties().getCharset();
                // An empty or null ssh charset falls back to UTF-8.
                sshTransportFactory.setCharset(TextUtils.isEmpty(charset) ? "UTF-8" : charset);
                sshTransportFactory.setConnectTimeout(sessionOptions.getConnectTimeout());
                sshTransportFactory.setProxy(connection.getSafeSshProperties()
                        .getProxy());
                // Jump hosts are looked up by the ssh config's database id.
                sshTransportFactory.setChainHosts(AppServices
                        .getInstance()
                        .getChainHostsDBAdapter()
                        .getChainHostAppModelByConfigId(connection.getSshProperties().getDbId()));
                break;

            case local:
                // The shell starts in the app's directory; the charset is the session's.
                factory = new LocalTransportProvider(connection.getLocalProperties().getLocalPath(),
                        null);
                break;

            case telnet:
                String telnetCharset = connection.getTelnetProperties().getCharset();
                String telnetCharsetName = (TextUtils.isEmpty(telnetCharset)
                        ? "UTF-8" : telnetCharset);
                // A null or zero telnet port becomes the standard telnet port 23, so a port of
                // 2323 is passed as "2323" and 0 as "23"; the terminal type is lowercased as in
                // the terminal builder.
                factory = new TelnetTransportProvider(connection.getHost(),
                        (connection.getTelnetProperties().getPort() != null &&
                                connection.getTelnetProperties().getPort() != 0
                                ? Integer.toString(connection.getTelnetProperties().getPort())
                                : "23"),
                        connection.getTelnetProperties().getIdentity(),
                        sessionOptions.getTerminalType().toLowerCase(),
                        telnetCharsetName);

                break;
            // Other types leave factory null, and it is still passed to createAndConnectTerminal.
            default:
                factory = null;
                break;
        }

        // Reached by the ssh (non-mosh), local and telnet branches and by the default branch.
        createAndConnectTerminal(factory, sessionId, sessionOptions, connection,
                isNeedUpdateOsType, sshUserInfo, sessionCallback, isEnabledTerminalLogging);
    }

    /**
     * Replaces the shared debug buffer used by deleteSession, clearSessions and the onConnected
     * callback.
     */
    public void setLogBuilder(StringBuilder logBuilder) {
        this.logBuilder = logBuilder;
    }

    public void closeAllSessions() {
        // Each session is closed as closeTerminalSession closes one (its disconnect event too, also
        // for a host still at its prompt, which has no terminal session yet); an exception is only
        // printed.
        try {
            // An empty array skips everything, including the HostUpdatedEvent and the sync.
            // getSessionIds returns a copy, so the loop is unaffected as closeTerminalSession
            // deletes entries, and closing without messages leaves clearSessions to show the
            // single notification.
            if (sessions.size() != 0) {
                for (int id : getSessionIds()) {
                    closeTerminalSession(id, false);
                }
                EventBus.getInstance().post(new HostUpdatedEvent());
                clearSessions();
                AppServices.getInstance().getSyncServiceHelper().startFullSync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes sessions whose connection is neither local nor mosh. Entries without an active
     * connection are kept. Unlike closeTerminalSession, it posts no disconnect event and starts no
     * sync. Removal waits for the second loop so deletions do not shift indexes mid-scan. An
     * exception anywhere stops the method, and ids gathered so far are not removed.
     */
    public void closeNonLocalSessions() {
        try {
            if (sessions.size() != 0) {
                List<Integer> sessionsToRemove = new ArrayList<>(sessions.size());

                for (int sessionListEntry = 0;
                     sessionListEntry < sessions.size(); sessionListEntry += 1) {
                    int id = sessions.keyAt(sessionListEntry);
                    TerminalSession terminalSession = sessions.get(id).getTerminalSession();
                    ActiveConnection activeConnection = sessions.get(id).getActiveConnection();

                    if (activeConnection != null && activeConnection.getType() != ConnectionType.local
                            && !activeConnection.getSafeSshProperties().isUseMosh()) {
                        if (terminalSession != null) {
                            terminalSession.disconnect();
                        }
                        recordConnectionHistory(activeConnection);
                        sessionTracker.onSessionClosed(activeConnection, id);
                        sessionsToRemove.add(id);
                    }
                }
                for (Integer sessionIndex : sessionsToRemove) {
                    // The Integer is unboxed to the int key overload, so this removes by session
                    // id, not by position.
                    sessions.remove(sessionIndex);
                }
                // Runs whenever the array was non-empty, even if no session matched.
                service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
                onSessionsChanged();
                EventBus.getInstance().post(new HostUpdatedEvent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list of keys in ascending order, so callers can close sessions while iterating
     * it.
     */
    public List<Integer> getSessionIds() {
        List<Integer> sessionIds = new ArrayList<>();
        for (int sessionListEntry = 0; sessionListEntry < sessions.size(); sessionListEntry++) {
            int id = sessions.keyAt(sessionListEntry);
            sessionIds.add(id);
        }

        return sessionIds;
    }
}
