/*
 * Construct with the preference and range, set a listener, then call show. The field is prefilled
 * from default shared preferences under the preference's key, read as a String, so the value must
 * be stored as text. The OK click is installed from the OnShowListener in place of the default
 * dismissing one, so an invalid entry keeps the dialog open with an error.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;

/**
 * Asks for a whole number from min to max for a preference, filled with its stored value (else
 * the default); OK hands a number in range to the listener as text, and shows an error otherwise.
 */
public class NumberInputDialog {
    private final Context context;
    private final Preference preference;
    private final int titleResId;
    private final int min;
    private final int max;
    private final int defaultValue;
    private Preference.OnPreferenceChangeListener listener;

    public NumberInputDialog(Context context, Preference preference, int titleResId, int min, int max, int defaultValue) {
        this.context = context;
        this.preference = preference;
        this.titleResId = titleResId;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    public void setListener(Preference.OnPreferenceChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // SharedPreferences.getString throws ClassCastException if the key holds a non-string
        // value.
        input.setText(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(preference.getKey(), String.valueOf(defaultValue)));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // The 1-to-9-digit check runs first, so parseInt cannot overflow; ten digits could
            // exceed Integer.MAX_VALUE. With min 1 and max 100, "250" shows the range error, while
            // "007" passes as 7 but is passed on as "007".
            if (!text.matches("\\d{1,9}") || Integer.parseInt(text) < min || Integer.parseInt(text) > max) {
                input.setError(context.getString(R.string.settings_number_range, min, max));
                return;
            }
            // setListener must have been called before OK is pressed. The listener receives the
            // trimmed text, not an Integer.
            listener.onPreferenceChange(preference, text);
            dialog.dismiss();
        }));
        dialog.show();
    }
}
