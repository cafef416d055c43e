/*
 * Builds an alert dialog whose view is three checkboxes, each preset from a default shared
 * preference that counts as true when unset. Cancel closes with no call. OK reads the boxes at the
 * moment of the click and passes them to whatever listener is set then. The dialog writes no
 * preferences itself.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;

/**
 * The terminal bell's settings: bell on, vibration, sound (checked from "bell_settings",
 * "bell_vibration", "bell_sound"); OK hands the three to the listener, which stores them.
 */
public class BellDialog extends AlertDialog.Builder {

    public interface BellListener {
        void onBellSettingsChanged(boolean enabled, boolean vibration, boolean sound);
    }

    /**
     * May stay null, and OK then just closes the dialog with nothing reported.
     */
    private BellListener listener;

    public BellDialog(Context context) {
        super(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated: a density of 1.5 gives 24 px; the bottom gets no padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        CheckBox enabled = addBox(layout, R.string.settings_bell_enabled, preferences.getBoolean("bell_settings", true));
        CheckBox vibration = addBox(layout, R.string.settings_bell_vibration, preferences.getBoolean("bell_vibration", true));
        CheckBox sound = addBox(layout, R.string.settings_bell_sound, preferences.getBoolean("bell_sound", true));
        setTitle(R.string.settings_bell_title);
        setView(layout);
        setNegativeButton(R.string.cancel, null);
        // The field is read at the click, so setListener may be called after the constructor and
        // before show.
        setPositiveButton(R.string.ok, (dialog, which) -> {
            if (listener != null) {
                listener.onBellSettingsChanged(enabled.isChecked(), vibration.isChecked(), sound.isChecked());
            }
        });
    }

    /**
     * Boxes are added in call order, so the dialog lists bell, vibration and sound from top to
     * bottom.
     */
    private static CheckBox addBox(LinearLayout layout, int textResId, boolean checked) {
        CheckBox box = new CheckBox(layout.getContext());
        box.setText(textResId);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }

    public void setListener(BellListener listener) {
        this.listener = listener;
    }
}
