package com.server.auditor.ssh.client.models.connections;

/**
 * What a connection can open: both_ssh_telnet and none ask the user to choose.
 */
public enum ConnectionType {
    ssh, telnet, local, none, both_ssh_telnet
}
