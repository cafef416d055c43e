/*
 * Keeps at most one pending settings snapshot as JSON in shared preferences under a single key.
 * putSettings replaces it, the sync reads it through getChangedSettings, and onSettingsSent clears
 * it once the bulk sync has returned without an exception.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

/**
 * Keeps the last settings snapshot until a sync has sent it.
 */
public class SettingsStorage {
    private static final String KEY = "sync_pending_settings";
    private final SharedPreferences mPreferences;

    public SettingsStorage(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public void putSettings(SASettings settings) {
        // Only @Expose fields are written, so the stored JSON holds just the synced keys.
        mPreferences.edit().putString(KEY, new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create().toJson(settings)).apply();
    }

    JsonElement getChangedSettings() {
        String json = mPreferences.getString(KEY, null);
        // Null when nothing is pending, and the bulk request then carries no "settings" key.
        return json != null ? JsonParser.parseString(json) : null;
    }

    void onSettingsSent() {
        mPreferences.edit().remove(KEY).apply();
    }
}
