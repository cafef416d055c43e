package com.server.auditor.ssh.client.session.events;

/**
 * The app went to the background: open sessions are closed after delay milliseconds (none when
 * negative).
 */
public class BackgroundTimerEvent {
    public final long delay;

    public BackgroundTimerEvent(long delay) {
        this.delay = delay;
    }
}
