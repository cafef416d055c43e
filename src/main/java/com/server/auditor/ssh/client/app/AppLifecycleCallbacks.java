/*
 * Counts activities that are started but not yet stopped, to tell when the whole app moves to the
 * foreground or the background. When the count goes from 0 to 1, the pin code manager is asked to
 * request the pin on start and the background timer is stopped. Later starts only check the pin.
 * When the count falls back to 0, the pin manager is told that the app is in the background, and a
 * timer event carries the session timeout. The first start also clears the application's
 * cold-start flag.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.pincode.PinCodeManager;
import com.server.auditor.ssh.client.session.events.BackgroundTimerEvent;
import com.server.auditor.ssh.client.session.events.BackgroundTimerStopEvent;
import com.server.auditor.ssh.client.utils.EventBus;

import logging.core.Logger;

public final class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * The number of started activities; 0 means nothing is visible.
     */
    private int activityCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug("AppController status > onActivityCreated: activities " + activityCount +
                " is cold start = " + TermiusApplication.isColdStart());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check comes before the increment, so 0 here means this is the first visible
        // activity.
        if (activityCount == 0) {
            Logger.debug("AppController status > onActivityStarted:  app went to foreground");

            //Inform pincode manager
            new PinCodeManager().requestPinCodeOnStart(activity);
            EventBus.getInstance().post(new BackgroundTimerStopEvent());
        } else {
            new PinCodeManager().checkPinCode(activity);
        }
        // Clearing the cold-start flag after any start means later onActivityCreated logs report a
        // warm start.
        activityCount++;
        TermiusApplication.setColdStart(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
        if (activityCount == 0) {
            Logger.debug("AppController status > onActivityStopped: app went to background");
            new PinCodeManager().onAppBackground(activity);
            // open sessions close after the "session_background_timeout" setting (seconds; never
            // when unset or negative)
            long timeout = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("session_background_timeout", "-1"));
            // Seconds become milliseconds: "30" gives 30000, and "-5" gives -1. A value that is
            // not a number makes parseLong throw NumberFormatException.
            EventBus.getInstance().post(new BackgroundTimerEvent(timeout < 0 ? -1 : timeout * 1000));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug("AppController status > onActivityDestroyed: activities " + activityCount);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
