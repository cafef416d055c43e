package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

/**
 * A key of the extra keyboard row; a toggle key (such as autocomplete) shows whether it is pressed.
 */
public class KeyTextView extends AppCompatTextView {

    public enum KeyViewState {
        Initial, Pressed
    }

    public KeyTextView(Context context) {
        super(context);
    }

    public void setState(KeyViewState state) {
        setSelected(state == KeyViewState.Pressed);
    }
}
