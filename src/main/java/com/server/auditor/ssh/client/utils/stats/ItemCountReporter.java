package com.server.auditor.ssh.client.utils.stats;

import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Reports how many items of a kind the user keeps, as an analytics user property.
 */
public class ItemCountReporter {
    private static final ItemCountReporter sInstance = new ItemCountReporter();

    public static ItemCountReporter getInstance() {
        return sInstance;
    }

    public void reportItemCount(String kind, int count) {
        AnalyticsTracker.getInstance().setUserProperty(kind + " count", count);
    }
}
