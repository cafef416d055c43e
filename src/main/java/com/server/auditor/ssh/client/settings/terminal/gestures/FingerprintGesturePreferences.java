/*
 * Controls the fingerprint-gesture toggle and its four swipe-direction lists. Turning the toggle
 * on or off goes through requestFingerprintEnable, which acts only on Android O or later and only
 * in pro mode. Turning it on also needs the accessibility service; without it, a dialog offers to
 * open accessibility settings through the ActivityLauncher, which must be set first.
 * updateFingerprintUi checks the box and adds or removes the swipe lists from the category, which
 * is the only place the toggle gets checked.
 */
package com.server.auditor.ssh.client.settings.terminal.gestures;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.FingerprintHelper;
import com.server.auditor.ssh.client.settings.SettingsActivity;

public class FingerprintGesturePreferences extends FilteredListPreferences {
    private Context hostContext;
    private CheckBoxPreference fingerprintEnablePreference;
    private ListPreference swipeUpPreference;
    private ListPreference swipeDownPreference;
    private ListPreference swipeLeftPreference;
    private ListPreference swipeRightPreference;
    /**
     * Supplied by the host through setActivityLauncher, so that the accessibility settings screen
     * is started for a result.
     */
    private ActivityLauncher activityLauncher;

    public FingerprintGesturePreferences(Context hostContext,
                                         PreferenceCategory preferenceCategory) {
        super(hostContext, preferenceCategory);
        this.hostContext = hostContext;
    }

    public interface ActivityLauncher {
        void launchForResult(Intent intent, int requestCode);
    }

    private void initFingerprintPreferences() {
        fingerprintEnablePreference = (CheckBoxPreference) findPreference(R.string
                .settings_key_fingerprint_enable);
        fingerprintEnablePreference.setOnPreferenceChangeListener(this);

        swipeUpPreference = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_up);
        swipeDownPreference = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_down);
        swipeLeftPreference = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_left);
        swipeRightPreference = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_right);

        // Each swipe list starts with its current choice's label as its summary.
        setupListPreference(swipeUpPreference);
        setupListPreference(swipeDownPreference);
        setupListPreference(swipeLeftPreference);
        setupListPreference(swipeRightPreference);

        // Replaces the listener set a few lines up, so toggles reach onFingerprintToggled rather
        // than the inherited handler, which casts the value to String.
        fingerprintEnablePreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onFingerprintToggled(preference, newValue)
        );
        swipeUpPreference.setOnPreferenceChangeListener(this);
        swipeDownPreference.setOnPreferenceChangeListener(this);
        swipeLeftPreference.setOnPreferenceChangeListener(this);
        swipeRightPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void initPreferences() {
        initFingerprintPreferences();
    }

    private boolean onFingerprintToggled(Preference preference, Object newValue) {
        // Returns false so the box does not flip on its own; updateFingerprintUi checks it only
        // when the request goes through.
        requestFingerprintEnable((boolean) newValue);
        return false;
    }

    public void setActivityLauncher(ActivityLauncher activityLauncher) {
        this.activityLauncher = activityLauncher;
    }

    public void updateFingerprintUi(boolean enable) {
        // The box takes the requested state first, and the swipe lists then follow it: in pro mode
        // they are shown when checked and hidden when not.
        fingerprintEnablePreference.setChecked(enable);
        if (AppPreferences.getInstance().isProModeActive()) {
            if (fingerprintEnablePreference.isChecked()) {
                addSwipePreferences();
            } else {
                removeSwipePreferences();
            }
        } else {
            // Without pro mode the swipe lists are always hidden, and the toggle is grayed with
            // the upgrade text as summary.
            removeSwipePreferences();

            SpannableString title = new SpannableString(hostContext.getString(R.string.settings_fingerprint_swipe_enable_title));
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(hostContext, R.color.gray)), 0, title.length(), 0);
            fingerprintEnablePreference.setTitle(title);

            SpannableString summary = new SpannableString(hostContext.getString(R.string.settings_upgrade_to_pro));
            // The underline spans characters 0 to 18, so the upgrade string needs at least that
            // many characters.
            summary.setSpan(new UnderlineSpan(), 0, 18, 0);
            summary.setSpan(new StyleSpan(Typeface.ITALIC), 0, summary.length(), 0);
            summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(hostContext, R.color.gray)), 0, summary.length(), 0);
            fingerprintEnablePreference.setSummary(summary);
        }
    }

    public void removeAllSwipePreferences() {
        // Unlike removeSwipePreferences, this also drops the toggle, removing the whole
        // fingerprint group from the category.
        preferenceCategory.removePreference(fingerprintEnablePreference);
        preferenceCategory.removePreference(swipeUpPreference);
        preferenceCategory.removePreference(swipeDownPreference);
        preferenceCategory.removePreference(swipeLeftPreference);
        preferenceCategory.removePreference(swipeRightPreference);
    }

    public void removeSwipePreferences() {
        preferenceCategory.removePreference(swipeUpPreference);
        preferenceCategory.removePreference(swipeDownPreference);
        preferenceCategory.removePreference(swipeLeftPreference);
        preferenceCategory.removePreference(swipeRightPreference);
    }

    public void addSwipePreferences() {
        preferenceCategory.addPreference(swipeUpPreference);
        preferenceCategory.addPreference(swipeDownPreference);
        preferenceCategory.addPreference(swipeLeftPreference);
        preferenceCategory.addPreference(swipeRightPreference);
    }

    private void requestFingerprintEnable(boolean enable) {
        // On releases before O nothing happens, and the box stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppPreferences.getInstance().isProModeActive()) {
                // Enabling requires the accessibility service to be on; disabling does not. Without
                // it the user is asked to turn it on, and nothing here checks the box on that path.
                boolean hasFingerprint = FingerprintHelper.isAccessibilityServiceEnabled(hostContext);
                if (hasFingerprint || !enable) {
                    updateFingerprintUi(enable);
                } else {
                    new AlertDialog.Builder(hostContext)
                            .setTitle(R.string.settings_alert_dialog_fingerprint_title)
                            .setMessage(R.string.settings_alert_dialog_fingerprint_message)
                            .setPositiveButton(R.string.settings_alert_dialog_fingerprint_agree, (dialog, which) -> onFingerprintDialogAgree(dialog, which))
                            .setNegativeButton(R.string.settings_alert_dialog_fingerprint_disagree, (dialog, which) -> onDialogDismissed(dialog, which))
                            .show();
                }
            } else {
                // Non-pro users go to onboarding, and the box stays unchanged.
                OnboardingActivity.launch((AppCompatActivity) hostContext, 106);
            }
        }
    }

    private void onFingerprintDialogAgree(DialogInterface dialog, int which) {
        openAccessibilitySettings();
    }

    /**
     * Declining leaves the toggle unchecked, since nothing on this path calls updateFingerprintUi.
     */
    private static void onDialogDismissed(DialogInterface dialog, int which) {
    }

    private void openAccessibilitySettings() {
        final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Needs setActivityLauncher to have been called, since the launcher is used without a
        // check.
        activityLauncher.launchForResult(intent, SettingsActivity.REQUEST_ACCESSIBILITY);
    }
}
