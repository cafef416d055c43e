package com.server.auditor.ssh.client.ssh.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SSH connection settings of the app (default preferences, stored as text as the settings
 * screens store them): charset, connect timeout and keep-alive interval in seconds, keep-alive
 * count and compression level (0 = none).
 */
public class SshConnectionSettings {
    protected final SharedPreferences preferences;

    public SshConnectionSettings(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    protected SshConnectionSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    protected int readInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getCharset() {
        return preferences.getString("charset", "UTF-8");
    }

    public int getConnectTimeout() {
        return readInt("connect_timeout", 15);
    }

    public int getCompressionLevel() {
        return readInt("compression_level", 0);
    }

    public int getServerAliveInterval() {
        return readInt("server_alive_interval", 30);
    }

    public int getServerAliveCountMax() {
        return readInt("server_alive_count_max", 3);
    }
}
