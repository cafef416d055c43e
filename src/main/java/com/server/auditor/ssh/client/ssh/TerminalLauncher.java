/*
 * Opens terminal sessions for connections and wires up what happens once they start. Every public
 * connect variant goes through connectInternal with its own newSession, showTerminal and
 * snippetMode flags. connectInternal fills in default ports and wraps the connection in an
 * ActiveConnection. It may knock ports first, then calls connectAndNotify, which calls
 * startSession. startSession reserves an id in SessionManager and opens the session with a
 * SessionListener. On start, that listener updates the saved host, records analytics, writes any
 * startup snippet, may turn on autocomplete and opens TerminalActivity. openOrConnect reuses a
 * running session for the same host.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valmenex.terminal.events.AutocompleteStateChangedEvent;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.common.base.BaseSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.history.HostUpdatedEvent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.portforwarding.PortForwardRule;
import com.server.auditor.ssh.client.portforwarding.PortForwarder;
import com.server.auditor.ssh.client.portforwarding.ProtocolPortForwardRule;
import com.server.auditor.ssh.client.portforwarding.TcpPortForwardRule;
import com.server.auditor.ssh.client.portforwarding.UdpPortForwardRule;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SnippetExecution;
import com.server.auditor.ssh.client.ssh.options.SshSessionOptions;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.DateFormatter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.hosts.ConnectionStatsTracker;
import com.server.auditor.ssh.client.utils.hosts.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.hosts.SshStatsTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TerminalLauncher {

    /**
     * One listener per opened session, tied to its id and the SessionManager's copy of the
     * connection.
     */
    static final class SessionListener implements SessionCallback {

        private final Context context;
        private final Connection connection;
        private final int sessionId;
        /**
         * False for headless and quiet connects, so the activity is never opened for them;
         * snippetMode changes analytics labels and allows close-after-run.
         */
        private boolean showTerminal;
        private boolean snippetMode;

        private SessionListener(Context context, Connection connection, int sessionId, boolean showTerminal, boolean snippetMode) {
            this.connection = connection;
            this.context = context;
            this.sessionId = sessionId;
            this.showTerminal = showTerminal;
            this.snippetMode = snippetMode;
        }

        @Override
        public void onSessionStarted(BaseSession session) {
            HostsDBAdapter adapter = AppServices.getInstance().getHostsDBAdapter();
            // Only connections backed by a saved host record get their usage fields updated.
            if (connection.getHostId() != null) {
                HostDBModel edit = adapter.getItemByLocalId(connection.getHostId());
                if (edit != null) {
                    edit.setRecentConnectionDate(DateFormatter.format(new Date()));
                    // The counter grows by one on every session start, for example 4 becomes 5.
                    edit.setUseCounter(edit.getUseCounter() + 1);
                    edit.setInteractionDate(DateFormatter.format(new Date()));
                    adapter.editByLocalId(edit.getIdInDatabase(), edit.toContentValues());
                    // Posted after the database write, so listeners reload the updated values.
                    EventBus.getInstance().post(new HostUpdatedEvent());
                }
            }
            // Stays true for telnet; ssh and local take the value from their properties.
            boolean showMainTerminal = true;

            switch (connection.getType()) {
                case ssh:
                    if (!snippetMode) {
                        // Mosh takes precedence: with both Mosh and port forwarding set, the label
                        // is "Mosh".
                        String type = "SSH";
                        if (connection.getSshProperties() != null) {
                            if (connection.getSshProperties().isUseMosh()) {
                                type = "Mosh";
                            } else if (connection.getSshProperties().isIsPortForwarding() != null && connection.getSshProperties().isIsPortForwarding()) {
                                type = "PortForwarding";
                            }
                        }
                        AnalyticsTracker.getInstance().trackEvent("Connection Established", "Type", type);
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("Connection Established", "Type", "Snippet");
                    }
                    attachStartupSnippet((TerminalSession) session, connection.getSshProperties());
                    showMainTerminal = connection.getSshProperties().isNeedShowTerminal();
                    break;
                case telnet:
                    if (!snippetMode) {
                        AnalyticsTracker.getInstance().trackEvent("Connection Established", "Type", "Telnet");
                    }
                    break;
                case local:
                    if (!snippetMode) {
                        AnalyticsTracker.getInstance().trackEvent("Connection Established", "Type", "Local");
                    }
                    attachStartupSnippet((TerminalSession) session, connection.getLocalProperties());
                    showMainTerminal = connection.getLocalProperties().isNeedShowTerminal();
                    break;
            }

            // Autocomplete is switched on for a new connection only in pro mode and when the
            // setting, which defaults to true, allows it.
            if (AppPreferences.getInstance().isProModeActive()) {
                SharedPreferences sharedPreferences = AppServices.getInstance().getSharedPreferences();
                if (sharedPreferences.getBoolean(context.getString(R.string.settings_key_enable_ac_for_new_connection), true)) {
                    sharedPreferences
                            .edit()
                            .putInt("key_autocomplete_state",
                                    KeyTextView.KeyViewState.Pressed.ordinal())
                            .apply();
                    EventBus.getInstance().post(new AutocompleteStateChangedEvent());
                }
            }

            // Both the caller and the connection's properties must ask for the terminal before the
            // activity is opened.
            if (showMainTerminal && showTerminal) {
                Bundle parameters = new Bundle();
                Intent intent = new Intent(context, TerminalActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing TerminalActivity forward and hands
                // it the new session id instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("parameter_history", sessionId).putExtras(parameters);
                context.startActivity(intent);
            }
        }

        @Override
        public void onSessionClosed(BaseSession session) {

        }

        @Override
        public void onSessionInteraction(int sessionId) {
            // Interaction only refreshes the interaction date; the use counter and
            // recent-connection date change only in onSessionStarted.
            HostsDBAdapter adapter = AppServices.getInstance().getHostsDBAdapter();
            if (connection.getHostId() != null) {
                HostDBModel edit = adapter.getItemByLocalId(connection.getHostId());
                if (edit != null) {
                    edit.setInteractionDate(DateFormatter.format(new Date()));
                    adapter.editByLocalId(edit.getIdInDatabase(), edit.toContentValues());
                }
            }
        }

        private void attachStartupSnippet(TerminalSession terminal, ConnectionProperties properties) {
            // Startup snippets need a logged-in user, active pro mode and properties to read;
            // otherwise nothing is written.
            if (AppPreferences.getInstance().isLoggedIn() && AppPreferences.getInstance().isProModeActive() && properties != null) {
                SnippetItem snippet = properties.getStartupSnippet();
                if (snippet != null && !TextUtils.isEmpty(snippet.getScript())) {
                    // The listener is attached before writing, so the snippet's reported status is not
                    // missed.
                    terminal.setSnippetExecutionListener(status -> {
                        updateSnippetResult(status);
                        // Close-after-run applies only to headless snippet runs, not to sessions
                        // the user opened.
                        if (snippetMode && snippet.isCloseAfterRun()) {
                            SessionManager.getInstance().closeSession(sessionId, true);
                        }
                    });
                    // With execute set, the trailing newline submits the script; without it the
                    // text is only typed into the prompt.
                    if (snippet.isExecute()) {
                        terminal.write(snippet.getScript() + "\n");
                    } else {
                        terminal.write(snippet.getScript());
                    }
                }
            }
        }

        private void updateSnippetResult(String exitStatus) {
            // An execution is registered by startSession only when the connection has an SSH
            // startup snippet; if none is found, the status is dropped.
            SnippetExecution snippetExecution = SessionManager.getInstance().getSnippetExecution(this.sessionId);
            if (snippetExecution != null) {
                // A missing or non-numeric status is stored as Integer.MIN_VALUE, so the execution
                // still gets a result.
                if (!TextUtils.isEmpty(exitStatus) && TextUtils.isDigitsOnly(exitStatus)) {
                    snippetExecution.setResult(Integer.valueOf(exitStatus));
                } else {
                    snippetExecution.setResult(Integer.MIN_VALUE);
                }
                // Stored back under the same session id after its result is set.
                SessionManager.getInstance().putSnippetExecution(this.sessionId, snippetExecution);
            }
        }
    }

    /**
     * Shows an existing session without opening anything; the session id travels as
     * "parameter_history".
     */
    public static void openHistory(Context context, int sessionId) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle parameters = new Bundle();
        intent.putExtra("parameter_history", sessionId).putExtras(parameters);
        context.startActivity(intent);
    }

    private static int startSession(Context context, Connection connection, boolean newSession, boolean showTerminal,
                                    boolean isSftpCommand, boolean isQuickSftp, String formattedSftpCommand, boolean snippetMode) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The id is reserved first, and the rest of this method configures SessionManager's own
        // connection for that id rather than the caller's object.
        int currentSessionId = SessionManager.getInstance().reserveSessionId(connection);
        Connection connection_to_connect = SessionManager.getInstance().getConnection(currentSessionId);

        // The SFTP fields are set before openSession, so the session sees them when it starts.
        connection_to_connect.setSftpCommand(formattedSftpCommand);
        connection_to_connect.setSftpEdit(isSftpCommand);
        connection_to_connect.setQuickSftpEdit(isQuickSftp);
        // Options are built from the default shared preferences, app assets and the screen's
        // scaled density.
        SshSessionOptions opts = new SshSessionOptions(PreferenceManager.getDefaultSharedPreferences(context),
                context.getResources().getAssets(), connection_to_connect, displayMetrics.scaledDensity);
        SessionCallback callback = new SessionListener(context, connection_to_connect, currentSessionId, showTerminal, snippetMode);
        SessionManager.getInstance().openSession(connection_to_connect, opts, currentSessionId, callback, true, newSession);

        if (connection_to_connect != null) {
            if (connection_to_connect.getSshProperties() != null) {
                if (connection_to_connect.getSshProperties().getStartupSnippet() != null) {
                    SnippetItem snippetItem = connection_to_connect.getSshProperties().getStartupSnippet();

                    // The execution is registered under the session id so that updateSnippetResult can
                    // later fill in its result.
                    SnippetExecution snippetExecution = new SnippetExecution();
                    snippetExecution.setSessionId(currentSessionId);

                    SessionManager.getInstance().putSnippetExecution(currentSessionId, snippetExecution);
                }
            }
        }

        // The reserved id is returned whether or not the session has started yet.
        return currentSessionId;
    }

    public static void connect(Context context, Connection connection) {
        // The only variant that passes newSession as true; it also shows the terminal.
        connectInternal(context, connection, true, null, true, false);
    }

    public static void connectWithListener(Context context, Connection connection, SessionCreatedListener listener) {
        connectInternal(context, connection, false, listener, true, false);
    }

    public static void connectHeadless(Context context, Connection connection, SessionCreatedListener listener, boolean snippetMode) {
        // Never opens the terminal screen; snippetMode is passed through to the listener.
        connectInternal(context, connection, false, listener, false, snippetMode);
    }

    private static void connectInternal(Context context, Connection connection, boolean newSession, SessionCreatedListener listener, boolean showTerminal, boolean snippetMode) {
        trackConnectionType(connection);
        if (connection.getSshProperties() != null) {
            // A missing or zero port becomes the protocol default: 22 for SSH, 23 for telnet
            // below.
            if (connection.getSshProperties().getPort() == null || connection.getSshProperties().getPort() == 0) {
                connection.getSshProperties().setPort(22);
            }
        }

        if (connection.getTelnetProperties() != null) {
            if (connection.getTelnetProperties().getPort() == null || connection.getTelnetProperties().getPort() == 0) {
                connection.getTelnetProperties().setPort(23);
            }
        }

        // The SFTP fields are copied onto the ActiveConnection explicitly, as startSession reads
        // them from there.
        ActiveConnection connectionToConnect = new ActiveConnection(connection);
        connectionToConnect.setSftpCommand(connection.getSftpCommand());
        connectionToConnect.setSftpEdit(connection.isSftpEdit());
        connectionToConnect.setQuickSftpEdit(connection.isQuickSftpEdit());
        // A host with port knocking stored is knocked on first; its session starts after that.
        String knocking = connection instanceof Host && connection.getHostId() != null
                ? AppServices.getInstance().getHostsDBAdapter().getPortKnocking(connection.getHostId()) : null;
        if (!TextUtils.isEmpty(knocking)) {
            // Here the session starts from the knocker's callback, so this method returns before
            // it is opened.
            knockPorts((Host) connection, knocking, () ->
                    connectAndNotify(context, connectionToConnect, newSession, listener, showTerminal, snippetMode));
            return;
        }
        connectAndNotify(context, connectionToConnect, newSession, listener, showTerminal, snippetMode);
    }

    public static void knockPorts(Host host, String portKnocking, PortForwarder.PortForwardListener listener) {
        // The knock goes to the first host of an SSH chain, if the host has one, since that is the
        // machine contacted first.
        Host resolvedHost = resolveChainHost(host);
        PortForwarder portForwarder = new PortForwarder(resolvedHost.getHost());

        List<PortForwardRule> rules = new ArrayList<>();

        // For example "7000,8000:udp,9000:P" gives TCP 7000, UDP 8000 and protocol 9000.
        String[] forwardingRules = portKnocking.split(",");

        for (String rule : forwardingRules) {
            String[] ports = rule.split(":");
            // A blank entry, as in "22,,53:UDP", is skipped.
            if (ports.length > 0 && !rule.trim().isEmpty()) {

                // Each entry must start with a number. One that does not abandons the whole setup,
                // as an unknown transport does.
                int localPort;
                try {
                    localPort = Integer.parseInt(ports[0].trim());
                } catch (NumberFormatException e) {
                    // Returning here skips portForwarder.start, so the listener never runs and no
                    // session is opened.
                    return;
                }

                if (ports.length == 2) {
                    String transport = ports[1].trim();
                    // Transport names are matched ignoring case, so "udp" and "UDP" are the same.
                    if (transport.equalsIgnoreCase("TCP")) {
                        rules.add(new TcpPortForwardRule(localPort));
                    } else if (transport.equalsIgnoreCase("UDP")) {
                        rules.add(new UdpPortForwardRule(localPort));
                    } else if (transport.equalsIgnoreCase("P")) {
                        rules.add(new ProtocolPortForwardRule(localPort));
                    } else { //Invalid transport input
                        return;
                    }
                } else {  //Let transport be TCP if not specified in input
                    // Entries with three or more parts, such as "80:TCP:x", also land here as TCP.
                    rules.add(new TcpPortForwardRule(localPort));
                }
            }
        }
        //Convert list of rules to array format
        PortForwardRule[] forwardingRulesArray = new PortForwardRule[rules.size()];
        forwardingRulesArray = rules.toArray(forwardingRulesArray);

        // The listener passed in by connectInternal is handed to the forwarder here.
        portForwarder.start(listener, forwardingRulesArray);
    }

    /**
     * Only hosts that belong to a group are counted; both_ssh_telnet feeds both trackers, and
     * other types feed none.
     */
    private static void trackConnectionType(Connection connection) {
        if (connection instanceof Host) {
            Host host = (Host) connection;
            if(host.getGroup() != null) {
                ConnectionType type = ConnectionTypeResolver.resolve(host.getGroup().getIdInDatabase());
                switch (type) {
                    case telnet:
                        ConnectionStatsTracker.track(host);
                        break;
                    case both_ssh_telnet:
                        ConnectionStatsTracker.track(host);
                        SshStatsTracker.track(host);
                        break;
                    case ssh:
                        SshStatsTracker.track(host);
                        break;
                }
            }
        }
    }

    private static int connectAndNotify(Context context, Connection connection, boolean newSession, SessionCreatedListener listener, boolean showNewTerminal, boolean snippetMode) {
        // The SFTP settings are taken from the connection itself and passed on to startSession.
        int sid = startSession(context, connection, newSession, showNewTerminal, connection.isSftpEdit(),
                connection.isQuickSftpEdit(), connection.getSftpCommand(), snippetMode);
        if (listener != null) {
            // The listener gets the id as soon as openSession has been called, before the session
            // reports its start.
            listener.onSessionCreated(sid);
        }
        return sid;
    }

    public static void openTerminal(Context context, Connection connection) {
        // Unlike connect, this passes newSession as false and still shows the terminal.
        connectInternal(context, connection, false, null, true, false);
    }

    public static void connectQuietly(Context context, Connection connection) {
        // Starts the session with no terminal screen and no listener.
        connectInternal(context, connection, false, null, false, false);
    }

    public static void openOrConnect(Context context, Connection connection) {
        // The first active connection whose host id equals this connection's id is shown instead
        // of opening a new one.
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveConnections();
        for (ActiveConnection c : connections) {
            if (c.getHostId() != null) {
                if (c.getHostId().equals(connection.getId())) {
                    // The long id is narrowed to int to match openHistory.
                    openHistory(context, (int) c.getId());
                    return;
                }
            }
        }
        openTerminal(context, connection);
    }

    private static Host resolveChainHost(Host host) {
        Host selectedHost = host;
        // Only SSH hosts have chains; the chain is found by the SSH properties' database id, and
        // an empty or missing chain leaves the host itself.
        if (host != null && host.getType() == ConnectionType.ssh) {
            ChainingHost chainingHost = AppServices
                    .getInstance()
                    .getChainHostsDBAdapter()
                    .getChainHostAppModelByConfigId(
                            host
                                    .getSafeSshProperties()
                                    .getDbId());
            if (chainingHost != null && chainingHost.getHostList().size() > 0) {
                selectedHost = chainingHost.getHostList().get(0);
            }
        }
        return selectedHost;
    }


}
