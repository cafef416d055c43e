/*
 * Sets up the shake-action list and the shake-sensitivity slider. Without pro mode, terminal-tab
 * actions are filtered out of the list, and a stored tab action is reset to "Disabled". The slider
 * runs from 0 to 100, and ShakeSensitivityMapper turns each position into a label for the value
 * text and the summary. initPreferences creates the mapper before initShakeSensitivity, which uses
 * it straight away.
 */
package com.server.auditor.ssh.client.settings.terminal.gestures;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.mnm.seekbarpreference.SeekBarListener;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;

public class ShakePreferences extends FilteredListPreferences
        implements Preference.OnPreferenceClickListener {
    private SeekBarPreference shakeSensitivityPreference;
    private ShakeSensitivityMapper sensitivityMapper;

    public ShakePreferences(Context context,
                            PreferenceCategory preferenceCategory) {
        super(context, preferenceCategory);
    }

    private void initShakeAction() {
        ListPreference shakeActionPreference = (ListPreference) findPreference(R.string.settings_key_shake_action);
        if (!AppPreferences.getInstance().isProModeActive()) {
            // Entries and values are filtered by the same text match, so they stay aligned only
            // while each entry and its value both contain, or both lack, "Terminal Tab".
            shakeActionPreference.setEntries(filterTerminalTabs(shakeActionPreference.getEntries()));
            shakeActionPreference.setEntryValues(filterTerminalTabs(shakeActionPreference.getEntryValues()));
            if (shakeActionPreference.getValue().contains("Terminal Tab")) {
                shakeActionPreference.setValue("Disabled");
            }
        }
        setupListPreference(shakeActionPreference);
        shakeActionPreference.setOnPreferenceChangeListener(this);
    }

    private void initShakeSensitivity() {
        shakeSensitivityPreference = (SeekBarPreference) findPreference(R.string.settings_key_shake_sensitivity);
        shakeSensitivityPreference.setMinValue(0);
        shakeSensitivityPreference.setMaxValue(100);
        shakeSensitivityPreference.setMinText("");
        shakeSensitivityPreference.setMaxText("");
        // With nothing stored the slider counts as 50, the midpoint, which gets its label from the
        // mapper.
        int currentShakeSensitivity = sharedPreferences.getInt(shakeSensitivityPreference.getKey(), 50);
        shakeSensitivityPreference.setSummary(sensitivityMapper.labelFor(currentShakeSensitivity));
        shakeSensitivityPreference.setOnPreferenceClickListener(this);
        shakeSensitivityPreference.setSeekBarListener(new SeekBarListener() {
            @Override
            public void onSeekBarListener(int value) {
                int newValue = shakeSensitivityPreference.getCurrentValue();
                shakeSensitivityPreference.setCurrentValueText((sensitivityMapper.labelFor(newValue)));
                shakeSensitivityPreference.setSummary(sensitivityMapper.labelFor(newValue));
            }
        });
        shakeSensitivityPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void initPreferences() {
        sensitivityMapper = new ShakeSensitivityMapper();
        initShakeAction();
        initShakeSensitivity();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == shakeSensitivityPreference) {
            // Returning true lets the framework store the slider value itself, unlike the list
            // path, which writes the value and returns false.
            return true;
        }
        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the sensitivity slider registers this click listener, so the slider is read without
        // checking which preference was clicked.
        int newValue = shakeSensitivityPreference.getCurrentValue();
        shakeSensitivityPreference.setCurrentValueText((sensitivityMapper.labelFor(newValue)));
        return false;
    }

    // Maps a 0..100 seek bar value onto the sensitivity labels; both ends get the first and last label.
    class ShakeSensitivityMapper {

        public ShakeSensitivityMapper() {
            // Needs the inherited context to be set, which is why the mapper is created in
            // initPreferences and not at field declaration.
            this.labels = context.getResources().getStringArray(R.array.shake_sensitivity);
            this.steps = this.labels.length;
        }

        private final String[] labels;
        private final int steps;

        public String labelFor(int value) {
            if (value == 0) {
                return this.labels[0];
            }

            if (value == 100) {
                return this.labels[this.steps - 1];
            }

            // The middle labels split the range evenly, which needs at least three labels. With
            // five labels, partition is 100 / 3 = 33, so 1 maps to label 1, 50 to 50 / 33 + 1 = 2,
            // and 99 to 99 / 33 + 1 = 4.
            int partition = 100 / (this.steps - 2);
            return this.labels[value / partition + 1];
        }
    }
}
