/*
 * Drives the real settings screen under Robolectric the way a user reaches it. openSettings builds
 * the launcher activity, clicks its settings button, checks that the started intent targets
 * SettingsActivity, and builds that activity from the same intent into screen. Every other helper
 * reads screen, so openSettings must run first, and calling it again replaces launcher, settings
 * and screen with fresh activities. tap finds a preference's row in the fragment's list and clicks
 * it. choose and seek build on tap to answer the list or seek-bar dialog it opens, and each idles
 * the main looper so posted work has finished before the test asserts.
 */
package com.server.auditor.ssh.client.settings;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen as the launcher's Settings button opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences of the application. Subclasses write here before openSettings to
     * seed values, and read here afterwards to check what the screen stored.
     */
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    protected ActivityController<SshNavigationDrawerActivity> launcher;
    protected ActivityController<SettingsActivity> settings;
    SettingsActivity screen;

    protected void openSettings() {
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        launcher.get().findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        screen = settings.get();
    }

    /**
     * Looks the preference up through the fragment in R.id.settings_list of the current screen, so
     * after a second openSettings it returns the new screen's instance. Tests compare the result
     * to null to check that a key is not offered.
     */
    Preference preference(String key) {
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.settings_list)).findPreference(key);
    }

    /** A tap on the preference's row of the settings list. */
    protected void tap(String key) {
        ListView list = screen.getFragmentManager().findFragmentById(R.id.settings_list).getView().findViewById(android.R.id.list);
        Preference preference = preference(key);
        // Rows are matched by identity with the preference object, because the key alone does not
        // give the row index. If the key is not in the list, no click happens and the method still
        // returns normally.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        // Idles the main looper so that work posted by the click, such as dialogs, fragment
        // changes and started activities, has run before the caller continues.
        shadowOf(getMainLooper()).idle();
    }

    /** Picks the value in the list preference's dialog. */
    void choose(String key, String value) {
        tap(key);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, ((ListPreference) preference(key)).findIndexOfValue(value), 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Moves the seek bar of the preference's dialog to the value, then OK. */
    void seek(String key, int progress) {
        tap(key);
        android.app.AlertDialog dialog = ((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        // Takes the first SeekBar in depth-first order; the dialog is expected to hold one.
        views(dialog, SeekBar.class).get(0).setProgress(progress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The views of the type in the dialog, in order. */
    static <T extends View> List<T> views(android.app.Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // Only ViewGroups are descended into, because the instanceof test is part of the loop
        // condition, so leaf views end the recursion. Each parent is added before its children,
        // which gives the pre-order the javadoc calls "in order".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /**
     * Casts to the support AlertDialog, while choose and seek cast to the framework class. The
     * caller must know which kind of dialog the preference shows, or the cast throws.
     */
    AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
