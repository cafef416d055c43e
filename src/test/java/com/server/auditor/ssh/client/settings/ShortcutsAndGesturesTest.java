/*
 * Checks two settings areas whose behaviour depends on pro status. The shortcuts test opens the
 * shortcuts list from settings and finds key rows by their text. It checks that a free key starts
 * nothing, while a pro key is faded and sends an unpaid user to onboarding, then switches pro mode
 * on and rebinds the list. The gesture test seeds a shake action that free users are not offered,
 * sets the shake action and sensitivity, and then, as a paid user, turns fingerprint gestures on
 * through the accessibility settings round trip. Both tests read started activities from the
 * application shadow, one intent per call.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Intent;
import android.preference.ListPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keyboard shortcuts list; the fingerprint and shake gestures settings. */
public class ShortcutsAndGesturesTest extends SettingsTestBase {

    /**
     * Measures and lays out the RecyclerView at 480 by 100000 pixels so that its rows are attached
     * as children; without a layout pass getChildCount would be zero. Rows are matched on their
     * displayed text, and a command with no row fails the test with the command as the message.
     */
    private KeyTextView key(RecyclerView list, String command) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof KeyTextView && command.equals(((KeyTextView) row).getText().toString())) {
                return (KeyTextView) row;
            }
        }
        throw new AssertionError(command);
    }

    private String nextScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when no activity was started since the previous call, which is how the
        // tests assert that a tap stayed on the screen.
        return intent != null ? intent.getComponent().getClassName() : null;
    }

    @Test
    public void shortcutsFromTheTerminalSettingsKeepProItemsLockedWhileUnpaid() {
        openSettings();
        tap(app.getString(R.string.shortcuts_title));
        // The shortcuts list is shown inside content_frame and is read as its first child.
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(R.id.content_frame)).getChildAt(0);
        key(list, "Esc").performClick();
        assertNull(nextScreen());
        // An alpha of 0.25 marks a locked key; the delta of 0 requires an exact match.
        assertEquals(0.25f, key(list, "F5").getAlpha(), 0f);
        key(list, "F5").performClick();
        assertEquals(OnboardingActivity.class.getName(), nextScreen());

        AppPreferences.getInstance().setProModeActive(true);
        // Rebinds the rows so that they pick up the new pro status before the key is looked up
        // again.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(1f, key(list, "F5").getAlpha(), 0f);
        key(list, "F5").performClick();
        assertNull(nextScreen());
    }

    @Test
    public void fingerprintGesturesNeedProAndTheServiceShakeKeepsToFreeActionsWhileUnpaid() {
        // Seeds an action from outside the free list before the screen opens, so the check covers
        // how the screen handles it when it loads.
        preferences.edit().putString("shake_action", "Next Terminal Tab").apply();
        openSettings();
        assertNull(preference("fingerprint_swipe_up"));
        ListPreference shake = (ListPreference) preference("shake_action");
        // For an unpaid user the stored value shows as Disabled and is not among the choices.
        assertEquals("Disabled", shake.getValue());
        assertFalse(Arrays.asList(shake.getEntryValues()).contains("Next Terminal Tab"));
        tap("fingerprint_enable");
        assertEquals(OnboardingActivity.class.getName(), nextScreen());
        choose("shake_action", "Paste");
        assertEquals("Paste", preferences.getString("shake_action", null));
        assertEquals("Paste", shake.getSummary().toString());
        // Progress 100 is stored as is and summarised as Highest; the default of 50 in the read
        // applies only if nothing was stored.
        seek("shake_sensitivity", 100);
        assertEquals(100, preferences.getInt("shake_sensitivity", 50));
        assertEquals("Highest", preference("shake_sensitivity").getSummary().toString());

        // paid: turning gestures on leads to the accessibility settings; back with the service on, the swipe lists show
        AppPreferences.getInstance().setProModeActive(true);
        // Reopens settings as a paid user, and the new activity replaces the old one in screen.
        openSettings();
        tap("fingerprint_enable");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings;
        // Skips earlier started-for-result intents until the accessibility settings intent
        // appears; if none does, settings becomes null and the loop condition throws.
        do {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        } while (!Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(settings.intent.getAction()));
        // The screen is expected to use request code 1007 for this round trip.
        assertEquals(1007, settings.requestCode);
        // Lists the app's fingerprint service as enabled, so that when the result arrives the
        // screen sees the service on and keeps the setting checked.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/.FingerprintGestureService");
        // Delivers the result with the intent that was started, so the screen's result handling
        // runs and reads the secure setting written above.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(preferences.getBoolean("fingerprint_enable", false));
        assertNotNull(preference("fingerprint_swipe_up"));
    }
}
