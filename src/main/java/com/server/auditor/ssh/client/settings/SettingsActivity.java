/*
 * The activity sets its layout and keeps the preference list visible only while the support back
 * stack is empty. It adds SettingsFragment only on first creation. The fragment loads the XML,
 * wires the terminal, fingerprint and shake sections, and hands the fingerprint section back to
 * the activity. The activity starts activities for that section and refreshes its UI when
 * REQUEST_ACCESSIBILITY returns. The list is placed with the framework fragment manager, while the
 * watched back stack belongs to the support manager that TerminalPreferences receives.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.settings.terminal.TerminalPreferences;
import com.server.auditor.ssh.client.settings.terminal.gestures.FingerprintGesturePreferences;
import com.server.auditor.ssh.client.settings.terminal.gestures.ShakePreferences;

/**
 * The settings screen: the terminal, gesture and general sections (res/xml/settings.xml). The
 * screens they open (appearance, shortcuts) go in the content frame over the list, which hides
 * meanwhile; the PIN code item opens the PIN screen to set one.
 */
public class SettingsActivity extends AppCompatActivity implements FingerprintGesturePreferences.ActivityLauncher {
    public static final int REQUEST_ACCESSIBILITY = 1007;
    private FingerprintGesturePreferences fingerprintPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        View list = findViewById(R.id.settings_list);
        // One support back stack entry hides the list (GONE); popping back to zero shows it again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> list.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
        // On recreation the framework restores the fragment, so it is replaced in only on a fresh
        // start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_list, new SettingsFragment()).commit();
        }
    }

    @Override
    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // fingerprintPreferences is set in the fragment's onCreate, and the null check covers a
        // result arriving before that. Here the UI follows the accessibility service state alone.
        if (requestCode == REQUEST_ACCESSIBILITY && fingerprintPreferences != null) {
            fingerprintPreferences.updateFingerprintUi(FingerprintHelper.isAccessibilityServiceEnabled(this));
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // The cast holds only while this fragment is hosted by SettingsActivity.
            SettingsActivity activity = (SettingsActivity) getActivity();
            new TerminalPreferences(activity, activity.getSupportFragmentManager(),
                    (PreferenceCategory) findPreference("terminal_category")).initPreferences();
            PreferenceCategory gestures = (PreferenceCategory) findPreference("gestures_category");
            FingerprintGesturePreferences fingerprint = new FingerprintGesturePreferences(activity, gestures);
            fingerprint.initPreferences();
            fingerprint.setActivityLauncher(activity);
            // fingerprint gestures need Android O; they stay on while the accessibility service is on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                fingerprint.removeAllSwipePreferences();
            } else {
                // The UI turns on only if the stored switch is on and the service is enabled. The
                // switch defaults to false, so a fresh install shows it off.
                fingerprint.updateFingerprintUi(PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean(getString(R.string.settings_key_fingerprint_enable), false)
                        && FingerprintHelper.isAccessibilityServiceEnabled(activity));
            }
            // Kept on the activity so onActivityResult can refresh it when the accessibility
            // settings screen returns.
            activity.fingerprintPreferences = fingerprint;
            new ShakePreferences(activity, gestures).initPreferences();
            // The PIN item opens PinScreenActivity with ACTION_SET through the preference's
            // intent, with no click listener needed.
            findPreference(getString(R.string.settings_key_pin_code)).setIntent(
                    new Intent(activity, PinScreenActivity.class).setAction(PinScreenActivity.ACTION_SET));
        }
    }
}
