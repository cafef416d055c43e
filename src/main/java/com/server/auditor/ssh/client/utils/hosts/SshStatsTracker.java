/*
 * Sends one analytics event per SSH connection to a host of a group. Unlike the type-based
 * tracker, the action is fixed.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Counts connections to hosts of groups by SSH.
 */
public final class SshStatsTracker {
    private SshStatsTracker() {
    }

    public static void track(Host host) {
        // Category "Group Connection", action "SSH", label is the host's header text.
        AnalyticsTracker.getInstance().trackEvent("Group Connection", "SSH", host.getHeaderText());
    }
}
