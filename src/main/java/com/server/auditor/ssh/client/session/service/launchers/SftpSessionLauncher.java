/*
 * openSession builds an SshUserInfo whose callbacks restart openSession or report failure. It
 * checks the connection, builds an SftpClient from the SSH properties, key, proxy, jump host and
 * connection settings, and connects an SftpSession. The session's listener registers it with the
 * service and reports to the caller. closeSession and closeAllSessions work on the id-keyed map
 * shared through the base class: they disconnect, remove and refresh the notification. openSession
 * itself never writes to that map; on success the session goes to service.addSftpSession.
 */
package com.server.auditor.ssh.client.session.service.launchers;

import android.util.SparseArray;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.session.service.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.config.SshConnectionSettings;
import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.sessions.base.callbacks.listeners.SessionEventListener;
import com.valmenex.terminal.transport.ssh.SshConfig;
import com.valmenex.terminal.transport.ssh.SshCredentials;
import com.valmenex.terminal.transport.ssh.sftp.SftpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The SFTP sessions of the service by id: a session opens over SftpClient with the connection's
 * SSH settings, proxy and jump host, its prompts on the connection screen, and is registered once
 * connected.
 */
public class SftpSessionLauncher extends AbstractSessionHelper<SftpSession> {

    public SftpSessionLauncher(SessionStorageService service, SessionTracker sessionTracker,
                               NotificationHelper notificationHelper, SparseArray<SftpSession> sessions) {
        super(service, sessionTracker, notificationHelper, sessions);
    }

    public void openSession(Connection connection, int sessionId, SessionCallback callback) {
        // The callbacks call openSession again with the same id and callback. An identity choice
        // retries on a copy of the connection carrying that identity, a retry reuses the
        // connection unchanged, and cancel reports failure for the id. A connection type choice is
        // ignored here.
        SshUserInfo info = new SshUserInfo(service, connection, sessionTracker, new SshUserInfo.SshUserInfoCallback() {
            @Override
            public void onIdentitySelected(Identity identity) {
                openSession(applyIdentity(identity, connection), sessionId, callback);
            }

            @Override
            public void onRetry() {
                openSession(connection, sessionId, callback);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean useMosh) {
            }

            @Override
            public void onCancel() {
                callback.onSessionFailed(sessionId);
            }
        }, sessionId);
        // A false result means validateConnection has already asked for an identity. The session
        // is then built by the onIdentitySelected call back into openSession.
        if (!validateConnection(connection, info)) {
            return;
        }
        SshConnectionSettings settings = new SshConnectionSettings(service);
        SshProperties ssh = connection.getSafeSshProperties();
        Identity identity = ssh.getIdentity();
        SshKeyDBModel key = ssh.getSshKey();
        // The jump host is looked up by the SSH properties' database id. When none is found, null
        // goes into SshConfig and no jump host is used.
        ChainingHost chain = AppServices.getInstance().getChainHostsDBAdapter().getChainHostAppModelByConfigId(ssh.getDbId());
        // The password comes from the identity, and the private key and passphrase from the key.
        // Each is null when its source is absent, and SshCredentials wraps the public key only
        // when a key exists.
        SftpClient client = new SftpClient(connection.getHost(), ssh.getPortOrDefaultValue(), ssh.getUser(),
                identity != null ? identity.getPassword() : null, key != null ? key.getPrivateKey() : null,
                key != null ? key.getPassphrase() : null, null, key != null ? new SshCredentials(key.getPublicKey()) : null,
                new SshConfig(ssh.getProxy() != null ? ssh.getProxy().toJTEModel() : null,
                        chain != null ? chain.toJTEModel() : null, false, true),
                settings.getConnectTimeout(), settings.getCompressionLevel(), settings.getServerAliveInterval());
        // The client gets the same SshUserInfo whose callbacks above retry or cancel, so its
        // prompts feed that flow.
        client.setUserInfo(info);
        client.setSettings(AppServices.getInstance().getSettings());
        client.setServerAliveCountMax(settings.getServerAliveCountMax());
        SftpSession session = new SftpSession(client);
        // Only connect, disconnect and error are acted on; reconnecting, suspend and resume do
        // nothing.
        session.setSessionListener(new SessionEventListener() {
            @Override
            public void onConnected() {
                // The prompt UI learns of success first. The session is then registered under the
                // id, and only after that does the caller receive it, so the caller can already
                // find it registered.
                info.notifyConnected();
                service.addSftpSession(sessionId, session);
                callback.onSessionStarted(session);
            }

            @Override
            public void onDisconnected() {
                callback.onSessionClosed(session);
            }

            @Override
            public void onError(Exception exception) {
                // Failure is reported by id rather than by session object, since a failed session
                // was never registered.
                info.showError(exception.getMessage());
                callback.onSessionFailed(sessionId);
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
        // Outcomes come back only through the listener set above.
        session.connect();
    }

    public void closeSession(long id, boolean isForce) {
        // The long id is narrowed to int to index the SparseArray. An unknown id does nothing, not
        // even a notification refresh.
        SftpSession session = sessions.get((int) id);
        if (session != null) {
            session.disconnect();
            sessions.remove((int) id);
            service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        }
    }

    /**
     * SparseArray keeps keys in ascending order, so sessions 7 and 3 give [3, 7].
     */
    public List<Integer> getSessionIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            ids.add(sessions.keyAt(i));
        }
        return ids;
    }

    /**
     * Each entry is disconnected by index, then the map is cleared in one step, so no removal
     * shifts indices mid-loop. The notification is refreshed even when the map was already empty.
     */
    public void closeAllSessions() {
        for (int i = 0; i < sessions.size(); i++) {
            sessions.valueAt(i).disconnect();
        }
        sessions.clear();
        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
    }
}
