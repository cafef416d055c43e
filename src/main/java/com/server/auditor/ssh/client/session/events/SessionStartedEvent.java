package com.server.auditor.ssh.client.session.events;

/**
 * A terminal session has started.
 */
public class SessionStartedEvent {
}
