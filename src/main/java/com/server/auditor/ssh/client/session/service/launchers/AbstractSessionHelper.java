package com.server.auditor.ssh.client.session.service.launchers;

import android.text.TextUtils;
import android.util.SparseArray;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.utils.LogUtils;

/**
 * What the service's launchers share: the service, the tracker, the notification, the map of
 * their sessions by id (the one the service counts) and the connection checks.
 */
public abstract class AbstractSessionHelper<T> {

    /** Writes what happens to port forwarding rules into the service's log. */
    protected final class EventNotifier {
        void onRuleStarted(IPFRule rule, Connection connection) {
            log("rule started: " + rule.getType() + " " + rule.getLocalPort() + " via " + connection.getHost());
        }

        void onRuleStopped(RuleDBModel rule) {
            log("rule stopped: " + (rule != null ? rule.getLabel() : null));
        }

        void onTransportClosed(String connectionInfo) {
            log("closed " + connectionInfo);
        }
    }

    protected final SessionStorageService service;
    protected final SessionTracker sessionTracker;
    protected final NotificationHelper notificationHelper;
    protected final SparseArray<T> sessions;
    protected final EventNotifier eventNotifier = new EventNotifier();

    public AbstractSessionHelper(SessionStorageService service, SessionTracker sessionTracker,
                                 NotificationHelper notificationHelper, SparseArray<T> sessions) {
        this.service = service;
        this.sessionTracker = sessionTracker;
        this.notificationHelper = notificationHelper;
        this.sessions = sessions;
    }

    private void log(String message) {
        LogUtils.appendLine(service.getLog(), getClass().getSimpleName(), message);
    }

    /** Called after the session map changed. */
    public void onSessionsChanged() {
        log("sessions: " + sessions.size());
    }

    /**
     * An SSH connection needs a username; without one the user is asked for an identity and
     * false is returned (the choice reopens the session).
     */
    protected boolean validateConnection(Connection connection, SshUserInfo userInfo) {
        if (connection.getType() == ConnectionType.ssh && TextUtils.isEmpty(connection.getSafeSshProperties().getUser())) {
            userInfo.requestIdentity();
            return false;
        }
        return true;
    }

    /** A copy of the connection that signs in with this identity. */
    protected Connection applyIdentity(Identity identity, Connection connection) {
        Connection copy = connection.cloneConnection();
        if (copy.getSshProperties() != null) {
            copy.getSshProperties().setIdentity(identity);
        }
        return copy;
    }

    /** Narrows a connection that can be made several ways to the one chosen. */
    protected void setConnectionType(Connection connection, ConnectionType type, boolean useMosh) {
        connection.setType(type);
        if (type == ConnectionType.ssh) {
            connection.getSshProperties().setUseMosh(useMosh);
        }
    }
}
