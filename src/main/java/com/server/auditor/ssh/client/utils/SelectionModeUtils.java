package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

import com.server.auditor.ssh.client.R;

/** Marks a screen that is selecting items: its status bar takes the selection colour. */
public final class SelectionModeUtils {
    public enum Mode {
        Selection
    }

    private SelectionModeUtils() {
    }

    public static void apply(Activity activity, Mode mode) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.selection_mode));
    }

    public static void reset(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar));
    }
}
