/*
 * Holds a count of pending launches and a cold-start flag; releaseAll sends one launch analytics
 * event per counted launch.
 */
package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

public final class LaunchState {
    private int count;
    private boolean coldStart;

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void releaseAll(AnalyticsTracker instance) {
        // With a count of 3, three events are sent and the count ends at 0; a count of 0 or less
        // sends nothing and stays as it is.
        while (count > 0) {
            instance.sendLaunchEvent();
            --count;
        }

    }

    public final void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    public final boolean isColdStart() {
        return coldStart;
    }
}
