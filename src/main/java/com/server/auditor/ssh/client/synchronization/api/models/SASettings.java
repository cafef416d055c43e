/*
 * Reads three terminal appearance values from the default shared preferences when it is built, and
 * Gson writes them under their sync names.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The terminal appearance settings as synced: a snapshot of the settings screen's values.
 */
public class SASettings {

    @Expose
    @SerializedName("color_scheme")
    private final String mColorScheme;

    @Expose
    @SerializedName("font_size")
    private final String mFontSize;

    @Expose
    @SerializedName("font")
    private final String mFont;

    /**
     * Each value is read as a string and stays null if its key was never set, and Gson by default
     * leaves null fields out of the JSON.
     */
    public SASettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorScheme = preferences.getString("color_scheme_settings", null);
        mFontSize = preferences.getString("fontSize", null);
        mFont = preferences.getString("fontTerminal", null);
    }
}
