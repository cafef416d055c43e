package com.server.auditor.ssh.client.utils.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.core.Logger;

/**
 * Stand-in for the outside analytics service: events and user properties are only recorded
 * here, on this device, and written to the log. Nothing is sent anywhere.
 */
public final class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private final List<String> events = new ArrayList<>();
    private final Map<String, Object> userProperties = new LinkedHashMap<>();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void trackEvent(String category, String action, String label) {
        String event = category + "/" + action + "/" + label;
        events.add(event);
        Logger.debug("analytics event %s", event);
    }

    public void sendLaunchEvent() {
        trackEvent("App", "Launch", "Start");
    }

    public synchronized void setUserProperty(String name, Object value) {
        userProperties.put(name, value);
    }

    public synchronized List<String> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
