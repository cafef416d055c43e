package com.server.auditor.ssh.client.fragments.history;

/**
 * A host's stored data (dates, use count, system) or its history changed.
 */
public class HostUpdatedEvent {
}
