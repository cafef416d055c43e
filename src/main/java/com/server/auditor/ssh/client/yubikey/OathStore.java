package com.server.auditor.ssh.client.yubikey;

import android.content.SharedPreferences;

/**
 * The access keys of password-protected YubiKeys (the 16 bytes derived from the OATH password),
 * kept in hex under the key's device id in hex.
 */
public class OathStore {
    private final SharedPreferences preferences;

    public OathStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Null when none is kept for the device.
     */
    public byte[] getKey(byte[] deviceId) {
        StringBuilder id = new StringBuilder();
        for (byte b : deviceId) {
            id.append(String.format("%02x", b));
        }
        String hex = preferences.getString(id.toString(), null);
        if (hex == null) {
            return null;
        }
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }
}
