package com.server.auditor.ssh.client.utils;

/**
 * What the backspace key sends; the value is stored in hosts.backspace_type.
 */
public enum BackspaceMode {
    DefaultMode(0);

    public final int value;

    BackspaceMode(int value) {
        this.value = value;
    }
}
