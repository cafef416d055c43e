package com.server.auditor.ssh.client.session;

import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Keeps what is learnt about running sessions on their connections and counts the ones that end.
 */
public class SessionTracker {

    public void updateOsModel(ActiveConnection connection, int sessionId, HostIconFactory.OsModel osModel) {
        connection.setOsModelType(osModel);
    }

    public void onSessionClosed(ActiveConnection connection, int sessionId) {
        AnalyticsTracker.getInstance().trackEvent("Connection Closed", "Type", connection.getType().name());
    }
}
