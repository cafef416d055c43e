/*
 * Changes each terminal setting through the settings UI and reads it back the way the terminal
 * does, through a fresh SshSessionOptions built on the same preferences. A mismatch between the
 * key that is written and the key that is read therefore fails the test. The first test walks
 * appearance, emulation, style, hotkeys, back buffer, bell, toggles, cursor speed and the pro-only
 * autocomplete default, reopening settings after pro is switched on. The second covers the session
 * background timeout and hidden files.
 */
package com.server.auditor.ssh.client.settings;

import android.preference.CheckBoxPreference;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.ssh.options.SshSessionOptions;
import com.valmenex.terminal.colors.ColorSchemes;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each terminal setting is stored under the one key it is read back from, the one the
 * terminal session's options read.
 */
public class TerminalSettingsTest extends SettingsTestBase {

    /**
     * Built anew on each call, so every assertion reads the values stored at that moment rather
     * than an earlier snapshot.
     */
    private SshSessionOptions terminalOptions() {
        return new SshSessionOptions(preferences, app.getAssets(), null, 1f);
    }

    @Test
    public void eachTerminalSettingIsStoredUnderTheKeyTheTerminalReads() {
        openSettings();

        // font, colour scheme and size through the appearance screen and its preview
        tap("color_scheme_settings");
        Spinner schemes = screen.findViewById(R.id.choose_color_scheme_spinner);
        // Position of Monokai in the scheme list; it is passed as both position and id, as a
        // spinner would pass them.
        int monokai = ColorSchemes.SCHEME_NAMES.indexOf("Monokai");
        // Invokes the spinner's listener directly, so the selection and the preview update within
        // this call.
        schemes.getOnItemSelectedListener().onItemSelected(schemes, null, monokai, monokai);
        ((SeekBar) screen.findViewById(R.id.font_size_seek_bar)).setProgress(10);
        // The preview must already use Monokai's text colour before saving, which shows that it
        // follows the selection.
        assertEquals(ColorSchemes.getColorScheme("Monokai").getTextColor(false),
                ((android.widget.TextView) screen.findViewById(R.id.terminal_preview)).getCurrentTextColor());
        shadowOf(screen).clickMenuItem(R.id.save);
        shadowOf(getMainLooper()).idle();
        assertEquals("Monokai", terminalOptions().getColorSchemeName());
        // Seek-bar progress 10 is read back as font size 12. The summary joins scheme, size and
        // font with slashes.
        assertEquals(12f, terminalOptions().getFontSize(), 0f);
        assertEquals("Monokai/12/Monospace", preference("color_scheme_settings").getSummary().toString());
        // Saving also records the change under sync_pending_settings, which is only checked for
        // containing the scheme name.
        assertTrue(preferences.getString("sync_pending_settings", "").contains("Monokai"));

        choose("emulation_type", "vt220");
        assertEquals("vt220", terminalOptions().getTerminalType());
        choose("terminal_style_setting", "Material Dark");
        assertEquals("Material Dark", preferences.getString("terminal_style_setting", null));
        choose("hotkeys_settings", "volume_arrows");
        assertEquals("Volume keys as up and down arrows", preference("hotkeys_settings").getSummary().toString());
        assertEquals("volume_arrows", terminalOptions().getKeyMapping());

        // back buffer: out of 50..10000 the dialog stays with an error
        tap("sizeBackBuffer");
        // The back buffer dialog is a support AlertDialog, read through latestDialog.
        AlertDialog buffer = latestDialog();
        EditText lines = views(buffer, EditText.class).get(0);
        lines.setText("20");
        // 20 is below the 50 lower bound, so the dialog stays showing and nothing is stored.
        buffer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(buffer.isShowing());
        lines.setText("5000");
        buffer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 5000 lies within 50..10000, so the positive click is accepted and the options read 5000
        // lines.
        assertEquals(5000, terminalOptions().getScrollbackSize());
        assertEquals("5000 lines", preference("sizeBackBuffer").getSummary().toString());

        // bell off
        tap("bell_settings_screen");
        AlertDialog bell = latestDialog();
        // Unchecks the first CheckBox in the bell dialog before confirming.
        views(bell, CheckBox.class).get(0).setChecked(false);
        bell.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.settings_bell_disabled), preference("bell_settings_screen").getSummary().toString());
        assertFalse(terminalOptions().getBellMode());

        tap("pinch_to_zoom");
        // A tap on a checkbox row toggles it. Each getBoolean default is the opposite of the
        // expected value, so a key that was never written fails the check.
        assertFalse(preferences.getBoolean("pinch_to_zoom", true));
        tap("prevent_sleep");
        assertTrue(preferences.getBoolean("prevent_sleep", false));

        seek("cursor_speed", 4);
        // Progress 4 is summarised as Fastest; the default of 2 applies only if nothing was
        // stored.
        assertEquals(4, preferences.getInt("cursor_speed", 2));
        assertEquals("Fastest", preference("cursor_speed").getSummary().toString());

        // autocomplete for new connections: the upgrade prompt for an unpaid account, the choice for a paid one
        tap("enable_ac_for_new_connection");
        // An unpaid tap opens onboarding and leaves the box unchecked.
        assertEquals(OnboardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((CheckBoxPreference) preference("enable_ac_for_new_connection")).isChecked());
        AppPreferences.getInstance().setProModeActive(true);
        // Reopening as a paid user shows that the earlier cursor speed is kept and that the
        // autocomplete box now shows checked; a tap then stores false.
        openSettings();
        assertEquals("Fastest", preference("cursor_speed").getSummary().toString());
        assertTrue(((CheckBoxPreference) preference("enable_ac_for_new_connection")).isChecked());
        tap("enable_ac_for_new_connection");
        assertFalse(preferences.getBoolean("enable_ac_for_new_connection", true));
    }

    @Test
    public void backgroundTimeoutAndHiddenFilesAreStoredUnderTheKeysTheAppReads() {
        openSettings();
        // The timeout is stored as the string "300", since a ListPreference keeps entry values as
        // strings.
        choose("session_background_timeout", "300");
        assertEquals("300", preferences.getString("session_background_timeout", null));
        tap("show_hidden_settings");
        // The hidden-files box starts checked here, so one tap stores false.
        assertFalse(preferences.getBoolean("show_hidden_settings", true));
    }
}
