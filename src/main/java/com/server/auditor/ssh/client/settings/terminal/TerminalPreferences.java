/*
 * Builds the terminal section of the settings screen from the app's shared preferences.
 * initPreferences runs one init method per setting; each looks up its preference by key resource,
 * writes a summary from the stored value and registers this object as the change or click
 * listener. Edits come back through onPreferenceChange, which stores the value itself and returns
 * false. Clicks come through onPreferenceClick, which opens the appearance fragment, the number
 * dialog, the bell dialog or the shortcuts fragment. Autocomplete is only editable in pro mode;
 * otherwise a change sends the user to onboarding.
 */
package com.server.auditor.ssh.client.settings.terminal;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.valmenex.terminal.colors.ColorSchemes;
import com.mnm.seekbarpreference.SeekBarListener;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.fragments.dialogs.TerminalAppearanceFragment;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.BaseSettingsPreferences;
import com.server.auditor.ssh.client.settings.NumberInputDialog;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.utils.dialogs.BellDialog;

import java.util.Arrays;
import java.util.List;

public class TerminalPreferences extends BaseSettingsPreferences
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private ListPreference emulationTypePreference;
    private ListPreference terminalStylePreference;
    private ListPreference hotkeysPreference;
    private Preference shortcutsPreference;
    private Preference backBufferPreference;

    private PreferenceScreen fontScreen;
    private PreferenceScreen bellScreen;

    private CheckBoxPreference pinchToZoomPreference;
    private CheckBoxPreference autocompletePreference;
    private CheckBoxPreference preventSleepPreference;

    private SeekBarPreference cursorSpeedPreference;
    /**
     * Used to swap the appearance and shortcuts fragments into content_frame.
     */
    private final FragmentManager fragmentManager;

    public TerminalPreferences(Context context,
                               FragmentManager fragmentManager,
                               PreferenceCategory preferenceCategory) {
        super(context, preferenceCategory);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void initPreferences() {
        // Must run before any listener callback, since both callbacks compare the incoming
        // preference with fields that stay null until these calls set them.
        initFont();
        initEmulationType();
        initTerminalStyle();
        initHotkeys();
        initShortcuts();
        initBackBuffer();
        initBell();
        initPinchToZoom();
        initAutocomplete();
        initCursorSpeed();
        initPreventSleep();
    }

    private void initFont() {
        // The summary joins scheme, size and font name with slashes; with no stored values it
        // reads "<default scheme>/8/<name for fonts/OperatorMono-Medium.ttf>".
        String colorScheme = sharedPreferences.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
        String fontSize = sharedPreferences.getString("fontSize", "8");
        String fontType = sharedPreferences.getString("fontTerminal", "fonts/OperatorMono-Medium.ttf");
        // Turns the stored font path into its display label through getFontName.
        String fontName = getFontName(fontType);

        fontScreen = (PreferenceScreen) findPreference(R.string.settings_key_font_settings);
        fontScreen.setSummary(String.format("%s/%s/%s", colorScheme, fontSize, fontName));
        fontScreen.setOnPreferenceClickListener(this);
    }

    private void initEmulationType() {
        emulationTypePreference = (ListPreference) findPreference(R.string.settings_key_emulation_type);
        // Shows the raw stored emulation value, falling back to "xterm-256color" when nothing is
        // stored.
        emulationTypePreference.setSummary(
                sharedPreferences.getString(context.getString(R.string.settings_key_emulation_type),
                        "xterm-256color")
        );
        emulationTypePreference.setOnPreferenceChangeListener(this);
    }

    private void initBackBuffer() {
        backBufferPreference = findPreference(R.string.settings_key_back_buffer_size);
        // The stored size is a string, and it is dropped into the lines format string; with
        // nothing stored that value is "1000".
        backBufferPreference.setSummary(
                String.format(
                        context.getString(R.string.settings_summary_format_lines),
                        sharedPreferences.getString("sizeBackBuffer", "1000")
                )
        );
        backBufferPreference.setOnPreferenceClickListener(this);
    }

    private void initPinchToZoom() {
        pinchToZoomPreference = (CheckBoxPreference) findPreference(R.string.settings_key_pinch_to_zoom);
        pinchToZoomPreference.setOnPreferenceChangeListener(this);
    }

    private void initAutocomplete() {
        autocompletePreference = (CheckBoxPreference) findPreference(R.string.settings_key_enable_ac_for_new_connection);
        autocompletePreference.setOnPreferenceChangeListener(this);
        // Without pro mode the row is grayed, its summary becomes the upgrade text and the box is
        // forced off, whatever "autocompleteEnable" holds.
        if (!AppPreferences.getInstance().isProModeActive()) {
            SpannableString title = new SpannableString(context.getString(R.string.enable_autocomplete_on_each_connect_title));
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, title.length(), 0);
            autocompletePreference.setTitle(title);

            SpannableString summary = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            // The underline covers characters 0 to 18, so the upgrade string needs at least 18
            // characters for setSpan to accept the range.
            summary.setSpan(new UnderlineSpan(), 0, 18, 0);
            summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
            summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, summary.length(), 0);
            autocompletePreference.setSummary(summary);

            autocompletePreference.setChecked(false);
        } else {
            // In pro mode the stored flag is used, and it counts as on when it was never saved.
            boolean autocompleteChecked = sharedPreferences.getBoolean("autocompleteEnable", true);
            autocompletePreference.setChecked(autocompleteChecked);
        }
    }

    private void initTerminalStyle() {
        terminalStylePreference = (ListPreference) findPreference(R.string.settings_key_terminal_style);
        // The summary is the raw stored style string, "Material Light" when unset.
        terminalStylePreference.setSummary(sharedPreferences.getString("terminal_style_setting", "Material Light"));

        terminalStylePreference.setOnPreferenceChangeListener(this);
    }

    private void initHotkeys() {
        hotkeysPreference = (ListPreference) findPreference(R.string.settings_key_hotkeys_settings);
        String hotkeysKey = context.getString(R.string.settings_key_hotkeys_settings);
        String hotkeysValue = context.getString(R.string.settings_hotkeys_default_value);
        // Reads the stored hotkeys value, or the default value resource when nothing is stored.
        String settingsValue = sharedPreferences.getString(hotkeysKey, hotkeysValue);

        String[] hotkeysValues = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
        String[] hotkeyLabels = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_array);

        // The value and label arrays are parallel, so the summary shows the label found at the
        // same index as the stored value. The stored value must be one of the listed values, since
        // indexOf returns -1 otherwise.
        int index = Arrays.asList(hotkeysValues).indexOf(settingsValue);
        hotkeysPreference.setSummary(hotkeyLabels[index]);

        hotkeysPreference.setOnPreferenceChangeListener(this);
    }

    private void initShortcuts() {
        // Only a click listener is set here; the row opens ShortcutsFragment in onPreferenceClick.
        shortcutsPreference = findPreference(R.string.shortcuts_title);
        shortcutsPreference.setOnPreferenceClickListener(this);
    }

    private String getFontName(String fontPath) {
        // FontArray holds display names and FontValues holds paths in the same order. The path's
        // index picks the name, so the path must appear in FontValues.
        List<String> fontNames = Arrays.asList(context.getResources().getStringArray(R.array.FontArray));
        List<String> fontPaths = Arrays.asList(context.getResources().getStringArray(R.array.FontValues));
        return fontNames.get(fontPaths.indexOf(fontPath));
    }

    private void showFontDialog(final Preference preference) {
        final TerminalAppearanceFragment.SettingsSaveListener listener = new TerminalAppearanceFragment.SettingsSaveListener() {
            @Override
            public void onSettingsSaved(Integer fontSize, String colorSchemeName, TerminalAppearanceFragment.FontChoice fontChoice) {
                // A null fontSize means the size was left unchanged, so the stored size, or "8",
                // is kept.
                String fontSizeValue = preference.getSharedPreferences().getString("fontSize", "8");

                if (fontSize != null)
                    fontSizeValue = Integer.toString(fontSize);

                String colorSchemeSummary = sharedPreferences.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
                // An empty or null scheme name likewise keeps the stored scheme.
                if (!TextUtils.isEmpty(colorSchemeName))
                    colorSchemeSummary = colorSchemeName;

                // Writes the scheme under the clicked preference's own key, alongside the size and
                // the chosen font path. fontChoice must be non-null, since its path and name are
                // read without a check.
                preference.getEditor()
                        .putString(preference.getKey(), colorSchemeSummary)
                        .putString("fontSize", fontSizeValue)
                        .putString("fontTerminal", fontChoice.path)
                        .apply();

                // Rebuilds the slash-joined summary in the same shape initFont uses, so it matches
                // what a reload would show.
                preference.setSummary(String.format("%s/%s/%s", colorSchemeSummary, fontSizeValue, fontChoice.name));

                // Pushes a snapshot of the current settings into the app's settings storage after
                // the local write.
                saveSettings();
            }
        };

        // The fragment replaces content_frame and goes on the back stack, so Back returns to this
        // settings screen.
        TerminalAppearanceFragment fragment = TerminalAppearanceFragment.newInstance(true);
        fragment.setListener(listener);

        fragmentManager.beginTransaction()
                       .replace(R.id.content_frame, fragment)
                       .addToBackStack(null)
                       .commit();
    }

    private void showBellDialog(final Preference preference) {
        BellDialog.BellListener listener = new BellDialog.BellListener() {
            @Override
            public void onBellSettingsChanged(boolean enabled, boolean vibration, boolean sound) {
                // Uses commit, so the three bell flags are written synchronously before the
                // summary changes.
                preference.getEditor()
                        .putBoolean("bell_settings", enabled)
                        .putBoolean("bell_vibration", vibration)
                        .putBoolean("bell_sound", sound)
                        .commit();

                // Same precedence as initBell: disabled first, then both, vibration only, sound
                // only, none. For example, enabled with vibration on and sound off gives
                // settings_bell_vibration.
                if (enabled) {
                    int stringResId;
                    if (vibration && sound)
                        stringResId = R.string.settings_bell_vibration_and_sound;
                    else if (vibration)
                        stringResId = R.string.settings_bell_vibration;
                    else if (sound)
                        stringResId = R.string.settings_bell_sound;
                    else
                        stringResId = R.string.settings_bell_none;

                    preference.setSummary(stringResId);
                } else {
                    preference.setSummary(R.string.settings_bell_disabled);
                }
            }
        };

        BellDialog bellDialog = new BellDialog(context);
        bellDialog.setListener(listener);
        bellDialog.create().show();
    }

    private void initBell() {
        // All three bell flags count as on when never saved, so a fresh install shows the
        // vibration-and-sound summary.
        boolean enabled = sharedPreferences.getBoolean("bell_settings", true);
        boolean vibration = sharedPreferences.getBoolean("bell_vibration", true);
        boolean sound = sharedPreferences.getBoolean("bell_sound", true);

        bellScreen = (PreferenceScreen) findPreference(R.string.settings_key_bell_settings);

        int stringResId;

        if (!enabled)
            stringResId = R.string.settings_bell_disabled;
        else if (vibration && sound)
            stringResId = R.string.settings_bell_vibration_and_sound;
        else if (vibration)
            stringResId = R.string.settings_bell_vibration;
        else if (sound)
            stringResId = R.string.settings_bell_sound;
        else
            stringResId = R.string.settings_bell_none;

        bellScreen.setSummary(stringResId);
        bellScreen.setOnPreferenceClickListener(this);
    }

    private void initCursorSpeed() {
        cursorSpeedPreference = (SeekBarPreference) findPreference(R.string.settings_key_cursor_speed);
        // The slider runs from 0 to 4 with 2 as default, and the stored int indexes cursor_speed
        // directly. That array therefore needs at least five labels; for example, a stored 3 shows
        // cursor_speed[3].
        final int currentCursorSpeed = sharedPreferences.getInt(cursorSpeedPreference.getKey(), 2);
        cursorSpeedPreference.setDefaultValue(2);
        cursorSpeedPreference.setMaxValue(4);
        cursorSpeedPreference.setMinValue(0);
        cursorSpeedPreference.setMaxText(context.getResources().getString(R.string.max_value_cursor_speed));
        cursorSpeedPreference.setMinText(context.getResources().getString(R.string.min_value_cursor_speed));
        final String[] cursorSpeeds = context.getResources().getStringArray(R.array.cursor_speed);
        cursorSpeedPreference.setSummary(cursorSpeeds[currentCursorSpeed]);
        cursorSpeedPreference.setOnPreferenceClickListener(this);
        cursorSpeedPreference.setOnPreferenceChangeListener(this);
        // Keeps the value text and summary in step with the slider while it moves, before any
        // change is stored.
        cursorSpeedPreference.setSeekBarListener(new SeekBarListener() {
            @Override
            public void onSeekBarListener(int value) {
                cursorSpeedPreference.setCurrentValueText(cursorSpeeds[value]);
                cursorSpeedPreference.setSummary(cursorSpeeds[value]);
            }
        });
    }

    private void initPreventSleep() {
        preventSleepPreference = (CheckBoxPreference) findPreference(R.string.settings_key_prevent_sleep);
        preventSleepPreference.setOnPreferenceChangeListener(this);
    }

    private void saveSettings() {
        // Builds a settings snapshot from the context and hands it to the shared settings storage.
        SASettings settings = new SASettings(context);
        AppServices.getInstance().getSettingsStorage().putSettings(settings);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // For the three list settings the value is written by hand, mirrored into the
        // ListPreference and shown as summary, because the method returns false and the framework
        // stores nothing.
        if (preference == emulationTypePreference) {
            sharedPreferences.edit()
                    .putString(preference.getKey(), (String) newValue)
                    .apply();

            ((ListPreference) preference).setValue((String) newValue);
            emulationTypePreference.setSummary((String) newValue);
        } else if (preference == terminalStylePreference) {
            sharedPreferences.edit()
                    .putString(preference.getKey(), (String) newValue)
                    .apply();
            ((ListPreference) preference).setValue((String) newValue);
            terminalStylePreference.setSummary((String) newValue);
        } else if (preference == hotkeysPreference) {
            sharedPreferences.edit()
                    .putString(preference.getKey(), (String) newValue)
                    .apply();
            ((ListPreference) preference).setValue((String) newValue);

            // Maps the new value to its label through the same parallel arrays initHotkeys uses.
            // For example, the value at index 2 shows label [2].
            String[] hotkeysValues = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
            String[] hotkeyLabels = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_array);

            int index = Arrays.asList(hotkeysValues).indexOf(newValue);

            hotkeysPreference.setSummary(hotkeyLabels[index]);
        } else if (preference == backBufferPreference) {
            // Back-buffer input is checked against 50 to 10000 lines, the same bounds the number
            // dialog is built with, and the lines format is used for its summary.
            updateNumberPreference(backBufferPreference,
                    newValue, 50,
                    10000, R.string.settings_summary_format_lines);
        } else if (preference == pinchToZoomPreference) {
            // setChecked both flips the box and persists it when the preference is persistent;
            // this is needed here because the returned false stops the framework's own update.
            pinchToZoomPreference.setChecked((boolean) newValue);
        } else if (preference == cursorSpeedPreference) {
            // Only the int is stored here, since the seek-bar listener has already updated the
            // summary.
            sharedPreferences.edit().putInt(preference.getKey(), (int) newValue).apply();
            context.getResources().getStringArray(R.array.cursor_speed);
        } else if (preference == preventSleepPreference) {
            preventSleepPreference.setChecked((boolean) newValue);
        } else if (preference == autocompletePreference) {
            // A non-pro user is sent to onboarding instead, and the box keeps its unchecked state.
            if (AppPreferences.getInstance().isProModeActive()) {
                autocompletePreference.setChecked((boolean) newValue);
                sharedPreferences.edit().putBoolean("autocompleteEnable",
                        (boolean) newValue).apply();
            } else {
                OnboardingActivity.launch(((AppCompatActivity) context), 111);
            }
        }

        // False tells the framework not to apply the new value itself; every branch above has
        // already done whatever update it needs.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == fontScreen) {
            showFontDialog(preference);
        } else if (preference == backBufferPreference) {
            // The dialog covers 50 to 10000 lines with 1000 as its default. This object is passed
            // as its listener.
            NumberInputDialog numberInputDialog = new NumberInputDialog(context,
                    preference,
                    R.string.settings_lines,
                    50,
                    10000,
                    1000);
            numberInputDialog.setListener(this);
            numberInputDialog.show();
        } else if (preference == bellScreen) {
            showBellDialog(preference);
        } else if (preference == cursorSpeedPreference) {
            // Refreshes the value text and summary from the slider's current position when the row
            // is tapped.
            final int index = cursorSpeedPreference.getCurrentValue();
            final String[] cursorSpeeds = context.getResources().getStringArray(R.array.cursor_speed);
            cursorSpeedPreference.setCurrentValueText(cursorSpeeds[index]);
            cursorSpeedPreference.setSummary(cursorSpeeds[index]);
        } else if (preference == shortcutsPreference) {
            ShortcutsFragment fragment = new ShortcutsFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        // False leaves the click unconsumed, so the framework's default click handling still runs.
        return false;
    }
}
