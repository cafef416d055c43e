package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

/**
 * A section of the settings screen: the preferences of one category, found by their key's string
 * resource, and the default preferences they are stored in.
 */
public abstract class BaseSettingsPreferences {
    protected final Context context;
    protected final SharedPreferences sharedPreferences;
    protected final PreferenceCategory preferenceCategory;

    public BaseSettingsPreferences(Context context, PreferenceCategory preferenceCategory) {
        this.context = context;
        this.preferenceCategory = preferenceCategory;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public abstract void initPreferences();

    protected Preference findPreference(int keyResId) {
        return preferenceCategory.findPreference(context.getString(keyResId));
    }

    /**
     * Stores a number entered for the preference under its key, as text (the way it is read), with
     * the summary made from the format; a value that is no number or out of min..max is dropped.
     */
    protected void updateNumberPreference(Preference preference, Object newValue, int min, int max, int summaryFormatResId) {
        int value;
        try {
            value = Integer.parseInt(String.valueOf(newValue).trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (value < min || value > max) {
            return;
        }
        sharedPreferences.edit().putString(preference.getKey(), String.valueOf(value)).apply();
        preference.setSummary(String.format(context.getString(summaryFormatResId), String.valueOf(value)));
    }
}
