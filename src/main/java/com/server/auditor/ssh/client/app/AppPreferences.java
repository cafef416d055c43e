package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

/**
 * The app's own settings and state, in the default preferences (where the settings screens write).
 */
public class AppPreferences {
    /** Base URL of the sync server, for example http://127.0.0.1:8080. */
    public static final String KEY_SYNC_SERVER_URL = "sync_server_url";
    /** The sign-in token sent with each sync; signed in while one is set. */
    public static final String KEY_SYNC_TOKEN = "sync_token";

    private static AppPreferences sInstance;
    private final Context mContext;
    private final SharedPreferences mPreferences;
    private boolean mProModeActive;

    private AppPreferences(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One per application (a test's application gets its own).
     */
    public static synchronized AppPreferences getInstance() {
        Context context = TermiusApplication.getContext();
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new AppPreferences(context);
        }
        return sInstance;
    }

    /**
     * The purchase check. No purchase service is part of the app: it answers unpaid unless a
     * test has set it.
     */
    public boolean isProModeActive() {
        return mProModeActive;
    }

    @VisibleForTesting
    public void setProModeActive(boolean proModeActive) {
        mProModeActive = proModeActive;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getSyncToken());
    }

    public String getSyncToken() {
        return mPreferences.getString(KEY_SYNC_TOKEN, null);
    }

    public String getSyncServerUrl() {
        return mPreferences.getString(KEY_SYNC_SERVER_URL, null);
    }

    public boolean isTerminalTabsEnabled() {
        return mPreferences.getBoolean("terminal_tabs_enabled", true);
    }

    public boolean isExtraShortcutsEnabled() {
        return mPreferences.getBoolean("extra_shortcuts_enabled", false);
    }

    public boolean isAgentForwardingEnabled() {
        return mPreferences.getBoolean("agent_forwarding_enabled", false);
    }

    public int getHistoryCount() {
        return mPreferences.getInt("history_count", 0);
    }

    public void incrementHistoryCount() {
        mPreferences.edit().putInt("history_count", getHistoryCount() + 1).apply();
    }
}
