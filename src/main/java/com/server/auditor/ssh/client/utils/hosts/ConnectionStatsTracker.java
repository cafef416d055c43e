package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Counts connections to hosts of groups by their connection type.
 */
public final class ConnectionStatsTracker {
    private ConnectionStatsTracker() {
    }

    public static void track(Host host) {
        AnalyticsTracker.getInstance().trackEvent("Group Connection", host.getType().name(), host.getHeaderText());
    }
}
