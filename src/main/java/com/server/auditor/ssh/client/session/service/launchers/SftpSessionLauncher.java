package com.server.auditor.ssh.client.session.service.launchers;

import android.util.SparseArray;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionTracker;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.session.service.notification.NotificationType;
import com.valmenex.terminal.sessions.SftpSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The SFTP sessions of the service by id. Opening them belongs to the file browser, which is not
 * in the build yet; closing works on what is registered.
 */
public class SftpSessionLauncher extends AbstractSessionHelper<SftpSession> {

    public SftpSessionLauncher(SessionStorageService service, SessionTracker sessionTracker,
                               NotificationHelper notificationHelper, SparseArray<SftpSession> sessions) {
        super(service, sessionTracker, notificationHelper, sessions);
    }

    public void openSession(Connection connection, int sessionId, SessionCallback callback) {
    }

    public void closeSession(long id, boolean isForce) {
        SftpSession session = sessions.get((int) id);
        if (session != null) {
            session.disconnect();
            sessions.remove((int) id);
            service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        }
    }

    public List<Integer> getSessionIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            ids.add(sessions.keyAt(i));
        }
        return ids;
    }

    public void closeAllSessions() {
        for (int i = 0; i < sessions.size(); i++) {
            sessions.valueAt(i).disconnect();
        }
        sessions.clear();
        service.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
    }
}
