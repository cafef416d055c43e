/*
 * Shared base for the gesture setting groups, where each choice is a list preference whose value
 * is stored as a string. filterTerminalTabs removes terminal-tab actions from an entry list. The
 * change handler stores the new value, mirrors it into the list and shows its label as summary.
 */
package com.server.auditor.ssh.client.settings.terminal.gestures;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.settings.BaseSettingsPreferences;

import java.util.ArrayList;
import java.util.List;

abstract class FilteredListPreferences extends BaseSettingsPreferences
        implements Preference
                       .OnPreferenceChangeListener {

    FilteredListPreferences(Context context,
                            PreferenceCategory preferenceCategory) {
        super(context, preferenceCategory);
    }

    /**
     * Keeps, in order, each entry whose text lacks "Terminal Tab"; for example, ["Disabled", "New
     * Terminal Tab"] becomes ["Disabled"]. An empty input gives an empty array.
     */
    protected String[] filterTerminalTabs(CharSequence[] entries) {
        List<String> newEntries = new ArrayList<>();
        for (CharSequence entry : entries) {
            if (!entry.toString().contains("Terminal Tab")) {
                newEntries.add(entry.toString());
            }
        }
        return newEntries.toArray(new String[newEntries.size()]);
    }

    /**
     * Shows the label of the list's current choice as its summary.
     */
    protected void setupListPreference(ListPreference listPreference) {
        listPreference.setSummary(listPreference.getEntry());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Writes the new value under the preference's key before mirroring it, because returning
        // false below stops the framework from storing it.
        sharedPreferences.edit()
                .putString(preference.getKey(), (String) newValue)
                .apply();
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue((String) newValue);
        // getEntry reads the label of the value just set, so the summary shows a label rather than
        // the raw value.
        preference.setSummary(listPreference.getEntry());
        return false;
    }
}
