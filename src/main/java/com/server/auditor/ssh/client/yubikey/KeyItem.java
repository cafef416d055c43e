package com.server.auditor.ssh.client.yubikey;

/**
 * One OATH code read from a YubiKey, with the name of its credential.
 */
public class KeyItem {
    private final String code;
    private final String label;

    public KeyItem(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
