package com.server.auditor.ssh.client.session.events;

/**
 * The app came back to the foreground: the background timer stops.
 */
public class BackgroundTimerStopEvent {
}
