package com.server.auditor.ssh.client.synchronization;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import logging.core.Logger;

/**
 * Runs syncs off the main thread, one at a time, while the user is signed in to a sync server.
 */
public class SyncServiceHelper {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sync");
        thread.setDaemon(true);
        return thread;
    });
    private final SQLiteOpenHelper mHelper;
    private final SettingsStorage mSettingsStorage;

    public SyncServiceHelper(SQLiteOpenHelper helper, SettingsStorage settingsStorage) {
        mHelper = helper;
        mSettingsStorage = settingsStorage;
    }

    /**
     * Sends everything changed here (the connection history too) and stores the server's ids. A
     * failed sync leaves the marks, so the next one sends the same again.
     */
    public Future<?> startFullSync() {
        return mExecutor.submit(() -> {
            AppPreferences preferences = AppPreferences.getInstance();
            String url = preferences.getSyncServerUrl();
            if (!preferences.isLoggedIn() || TextUtils.isEmpty(url)) {
                return;
            }
            try {
                new BulkApiAdapter(mHelper.getWritableDatabase(), url, preferences.getSyncToken())
                        .sync(mSettingsStorage.getChangedSettings());
                mSettingsStorage.onSettingsSent();
            } catch (Exception e) {
                Logger.e("Sync failed: %s", e);
            }
        });
    }
}
