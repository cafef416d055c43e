/*
 * Opens, closes and lists SSH port forwarding sessions held in the SparseArray it shares with
 * SessionStorageService. The array's keys are ids that closePortForwarding also uses as a rule's
 * local database id. openPortForwarding builds a session from the connection settings and the
 * rule. bindCallbacks then attaches a listener and connects, and that listener's connect,
 * disconnect and error events go to the user info, the event notifier and the service
 * notification. Closing removes the entry and refreshes the notification so the service's counts
 * match the array.
 */
package com.server.auditor.ssh.client.session.service.launchers;

import android.util.SparseArray;

import com.valmenex.terminal.sessions.PortForwardingSession;
import com.valmenex.terminal.sessions.base.callbacks.listeners.SessionEventListener;
import com.valmenex.terminal.transport.ssh.base.transport.SshTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.session.service.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.sessions.factory.SshSessionFactory;
import com.server.auditor.ssh.client.ssh.config.SshConnectionSettings;
import com.server.auditor.ssh.client.ssh.builder.PortForwardingSshFactory;

import java.util.ArrayList;
import java.util.List;

public class PortForwardingLauncher
        extends AbstractSessionHelper<PortForwardingSession> {

    public PortForwardingLauncher(SessionStorageService sessionStorageService,
                                  SessionTracker sessionTracker,
                                  NotificationHelper notificationHelper,
                                  SparseArray<PortForwardingSession> sessions) {
        super(sessionStorageService, sessionTracker, notificationHelper, sessions);
    }

    /**
     * The listener is set before connect so no early event is missed. onDisconnected and onError
     * both close by sessionId; the reconnecting, suspended and resumed events are ignored.
     */
    private void bindCallbacks(final Connection connection, final IPFRule rule, final long sessionId,
                               final SshUserInfo info, final PortForwardingSession session) {
        session.setSessionListener(new SessionEventListener() {

            @Override
            public void onConnected() {
                info.notifyConnected();
                PortForwardingLauncher.this.onSessionsChanged();
                eventNotifier.onRuleStarted(rule, connection);
            }

            @Override
            public void onDisconnected() {
                info.notifyDisconnected();
                closePortForwarding(sessionId);
                PortForwardingLauncher.this.onSessionsChanged();
            }

            @Override
            public void onError(Exception exception) {
                String description = session.getSessionInfo().getDescription();
                // The error text is the session description followed directly by the exception
                // message.
                info.showError(description + exception.getMessage());
                closePortForwarding(sessionId);
            }

            @Override
            public void onReconnecting() {
            }

            @Override
            public void onSuspended() {
            }

            @Override
            public void onResumed() {
            }
        });
        session.connect();
    }

    /**
     * Each session is handled in its own try, so a failed cast to SshTransport or a failed
     * disconnect does not stop the rest. The array is cleared before the notification refresh so
     * the service sees no forwardings left.
     */
    public void closeAllPortForwardings() {
        PortForwardingSession session;
        for (int i = 0; i < sessions.size(); i++) {
            session = sessions.valueAt(i);
            try {
                SshTransport transport = (SshTransport) session.getTransport();
                eventNotifier.onTransportClosed(transport.getConnectionInfo());
                session.disconnect();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        sessions.clear();
        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        onSessionsChanged();
    }

    /**
     * Ids of zero or below, and ids with no entry, are ignored with nothing notified. If
     * disconnect or the rule lookup throws, the rule-stopped event may be skipped, but the entry
     * is still removed and the notification refreshed.
     */
    public void closePortForwarding(long id) {
        synchronized (this) {
            PortForwardingSession fw = sessions.get((int) id);
            if (fw != null && id > 0) {
                try {
                    fw.disconnect();
                    RuleDBModel rule = AppServices
                            .getInstance()
                            .getRuleDBAdapter()
                            .getItemByLocalId(id);
                    eventNotifier.onRuleStopped(rule);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sessions.remove((int)id);
                service.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
                onSessionsChanged();
            }
        }
    }

    /**
     * Retry and identity selection call this method again with the same id. On cancel, the session
     * is fetched before closing so its listener can be cleared afterwards and later events no
     * longer reach it.
     */
    public void openPortForwarding(final Connection connection, final IPFRule rule, final long sessionId) {
        SshUserInfo.SshUserInfoCallback infoCallback = new SshUserInfo.SshUserInfoCallback() {

            @Override
            public void onRetry() {
                openPortForwarding(connection, rule, sessionId);
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                Connection conn = applyIdentity(identity, connection);
                openPortForwarding(conn, rule, sessionId);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean useMosh) {
            }

            @Override
            public void onCancel() {
                PortForwardingSession fw = SessionManager.getInstance().getPortForwardingSession(sessionId);
                closePortForwarding(sessionId);
                if (fw != null) {
                    fw.setSessionListener(null);
                }
            }
        };

        // SshUserInfo takes the id narrowed to int.
        final SshUserInfo info = new SshUserInfo(service, connection,
                sessionTracker, infoCallback, (int) sessionId);
        // When validateConnection rejects the connection, nothing is created.
        if (!validateConnection(connection, info))
            return;
        // Charset, connect timeout, compression level and keep-alive interval all come from the
        // current connection settings.
        SshConnectionSettings sessionSettings = new SshConnectionSettings(service);
        PortForwardingSshFactory builder = new PortForwardingSshFactory(connection.getUri(),
                connection.getSafeSshProperties().getIdentity());
        builder.setForwardingRule(rule);
        builder.setCharset(sessionSettings.getCharset());
        builder.setConnectTimeout(sessionSettings.getConnectTimeout());
        builder.setCompressionLevel(sessionSettings.getCompressionLevel());
        builder.setServerAliveInterval(sessionSettings.getServerAliveInterval());
        builder.setUserInfo(info);
        SshSessionFactory factory = new SshSessionFactory(sessionId, service, builder);

        PortForwardingSession fw = null;
        try {
            fw = factory.create();
        } catch (Exception e) {
            // Only connections of ssh type show an error when creation throws; other types return
            // silently.
            if (connection.getType() == ConnectionType.ssh) {
                info.showError(service.getString(R.string.failed_on_create_background_session));
            }
        }

        // When creation fails, no listener is attached and connect is never called.
        if (fw == null) {
            return;
        }

        bindCallbacks(connection, rule, sessionId, info, fw);
    }

    public List<Integer> getPortForwardingIds() {
        // SparseArray keeps keys in ascending order, so the ids come back sorted.
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < sessions.size(); i++) {
            ids.add(sessions.keyAt(i));
        }
        return ids;
    }
}
