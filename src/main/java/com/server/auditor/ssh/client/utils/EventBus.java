package com.server.auditor.ssh.client.utils;

/**
 * The app's one event bus: greenrobot's default bus, so that every post reaches its
 * {@code @Subscribe} methods.
 */
public final class EventBus {
    private EventBus() {
    }

    public static org.greenrobot.eventbus.EventBus getInstance() {
        return org.greenrobot.eventbus.EventBus.getDefault();
    }
}
