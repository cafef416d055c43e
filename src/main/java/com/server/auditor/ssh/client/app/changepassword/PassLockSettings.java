/*
 * Static helpers over the default preferences: setPin stores a PIN's SHA-256 as lowercase hex, and
 * isPinCorrect hashes the entered PIN the same way and compares. A lock counts as set once any
 * hash is stored; the PIN must be non-null, since it is encoded before hashing.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's lock: a PIN (kept as its SHA-256) and whether a pattern (kept by the pattern screen)
 * is asked for in its place.
 */
public final class PassLockSettings {
    public static final String KEY_PIN = "pass_lock_pin";
    public static final String KEY_PATTERN_LOCK = "pattern_lock_enabled";

    private PassLockSettings() {
    }

    public static boolean isPassLockEnabled(Context context) {
        return preferences(context).getString(KEY_PIN, null) != null;
    }

    public static boolean isPatternLockEnabled(Context context) {
        return preferences(context).getBoolean(KEY_PATTERN_LOCK, false);
    }

    public static void setPin(Context context, String pin) {
        preferences(context).edit().putString(KEY_PIN, hash(pin)).apply();
    }

    public static boolean isPinCorrect(Context context, String pin) {
        // With no PIN stored, the stored value is null, so this is false for every input.
        return hash(pin).equals(preferences(context).getString(KEY_PIN, null));
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String hash(String pin) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints each byte as two hex digits, so the 32-byte digest gives 64
                // characters; a byte of -1 prints as ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
