package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for the prompts screen.
 */
final class KeyboardUtils {

    private KeyboardUtils() {
    }

    static void showKeyboard(Activity activity) {
        // Shown explicitly, so that a second call keeps it up rather than toggling it away.
        inputMethodManager(activity).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    static void hideKeyboard(Activity activity, View view) {
        View focused = view != null ? view : activity.getWindow().getDecorView();
        inputMethodManager(activity).hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * When the prompts end: a terminal session behind gets the keyboard back if asked, else it goes.
     */
    static void updateKeyboard(Activity activity, View view, boolean showKeyboard, boolean isTerminalSession) {
        if (showKeyboard && isTerminalSession) {
            showKeyboard(activity);
        } else {
            hideKeyboard(activity, view);
        }
    }

    private static InputMethodManager inputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
