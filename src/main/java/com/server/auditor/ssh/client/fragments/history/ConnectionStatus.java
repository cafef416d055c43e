package com.server.auditor.ssh.client.fragments.history;

/**
 * How a connection attempt ended, kept on the ActiveConnection.
 */
public enum ConnectionStatus {
    failed, success, canceled
}
