package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.support.v4.content.ContextCompat;

import com.server.auditor.ssh.client.R;

/**
 * Colours and labels of the extra keyboard's keys: navy on light for the light themes ("Material
 * Light", and "Non Terminal Light" outside the terminal), white on dark otherwise.
 */
public final class KeyStyler {
    private KeyStyler() {
    }

    public static void applyTheme(String theme, KeyTextView key) {
        boolean light = theme.endsWith("Light");
        key.setTextColor(ContextCompat.getColor(key.getContext(),
                light ? R.color.additional_keyboard_btn_text_color_light : android.R.color.white));
        key.setBackgroundColor(ContextCompat.getColor(key.getContext(),
                light ? R.color.additional_keyboard_background_color_light : R.color.additional_keyboard_background_color_dark));
    }

    /** The key shows its command. */
    public static void bindKey(String theme, KeyTextView key, String command, int position) {
        key.setText(command);
    }
}
