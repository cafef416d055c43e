/*
 * Runs once per process start. It stores the application context that AppServices and
 * AppPreferences look up, marks a cold start, counts the launch, and registers the lifecycle
 * callbacks.
 */
package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

/**
 * Keeps the application context and the launch state, and registers the lifecycle callbacks
 * that tell foreground from background.
 */
public class TermiusApplication extends Application {
    private static Context context;
    /**
     * Static, so the launch count and cold-start flag live for the whole process.
     */
    private static final LaunchState launchState = new LaunchState();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since the singletons built later read it through getContext.
        context = getApplicationContext();
        launchState.setColdStart(true);
        launchState.setCount(launchState.getCount() + 1);
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
        launchState.releaseAll(AnalyticsTracker.getInstance());
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isColdStart() {
        return launchState.isColdStart();
    }

    public static void setColdStart(boolean coldStart) {
        launchState.setColdStart(coldStart);
    }
}
