package com.server.auditor.ssh.client.ssh.options;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.config.SshConnectionSettings;
import com.valmenex.terminal.colors.ColorSchemes;

/**
 * The options a terminal session opens with: the SSH connection settings plus the terminal
 * settings (font, colour scheme, emulation, scrollback, X11), the connection's own scheme first.
 */
public class SshSessionOptions extends SshConnectionSettings {
    private final Connection connection;
    private final float scaledDensity;

    public SshSessionOptions(SharedPreferences preferences, AssetManager assets, Connection connection,
                             float scaledDensity) {
        super(preferences);
        this.connection = connection;
        this.scaledDensity = scaledDensity;
    }

    /** In pixels. */
    public float getFontSize() {
        return readInt("fontSize", 8) * scaledDensity;
    }

    public String getFontFamily() {
        return preferences.getString("fontTerminal", "fonts/OperatorMono-Medium.ttf");
    }

    public String getCursorStyle() {
        return preferences.getString("cursor_style", "block");
    }

    public boolean getBellMode() {
        return preferences.getBoolean("bell_settings", true);
    }

    /** Whether a bell vibrates (never while the bell is off). */
    public boolean getBellVibration() {
        return getBellMode() && preferences.getBoolean("bell_vibration", true);
    }

    /** Whether a bell plays the notification sound (never while the bell is off). */
    public boolean getBellSound() {
        return getBellMode() && preferences.getBoolean("bell_sound", true);
    }

    public String getColorSchemeName() {
        String scheme = connection != null ? connection.getColorScheme() : null;
        return !TextUtils.isEmpty(scheme) ? scheme
                : preferences.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
    }

    public String getTerminalType() {
        return preferences.getString("emulation_type", "xterm-256color");
    }

    public String getKeyMapping() {
        return preferences.getString("hotkeys_settings", "disabled");
    }

    public int getScrollbackSize() {
        return readInt("sizeBackBuffer", 1000);
    }

    public boolean getForwardX11() {
        return preferences.getBoolean("forward_x11", false);
    }
}
