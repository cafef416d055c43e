/*
 * Two host kinds as enum values: local and remote.
 */
package com.server.auditor.ssh.client.models.connections;

public enum HostType {
    local, remote
}
