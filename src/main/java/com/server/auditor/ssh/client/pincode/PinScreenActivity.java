/*
 * Handles both confirming and setting the PIN in one screen. The mode comes from the intent
 * action, which isSetting reads each time. The button and the keyboard's editor action both feed
 * onPinEntered, which clears the field and ignores empty input. Confirm checks the PIN against
 * PassLockSettings, and set keeps the first entry in firstPin and needs a matching second. Success
 * in either mode marks the app unlocked through PinCodeManager before finishing.
 */
package com.server.auditor.ssh.client.pincode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.PassLockSettings;

/**
 * The app PIN screen. "pin_screen_action_confirm" asks for the PIN and answers RESULT_OK once it
 * is right; "pin_screen_action_set" takes a new PIN twice and keeps it. Leaving the app lock
 * (confirm without a caller waiting for the result) closes the app.
 */
public class PinScreenActivity extends AppCompatActivity {
    public static final String ACTION_CONFIRM = "pin_screen_action_confirm";
    public static final String ACTION_SET = "pin_screen_action_set";

    private TextView title;
    private EditText pinEdit;
    /**
     * Null until the first entry of the set flow, and reset to null on a mismatch so the user
     * starts over.
     */
    private String firstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_screen);
        title = findViewById(R.id.pin_title);
        pinEdit = findViewById(R.id.pin_edit);
        title.setText(isSetting() ? R.string.pin_new : R.string.pin_enter);
        findViewById(R.id.pin_ok).setOnClickListener(v -> onPinEntered(pinEdit.getText().toString()));
        pinEdit.setOnEditorActionListener((v, actionId, event) -> {
            onPinEntered(pinEdit.getText().toString());
            // Returning true consumes the editor action, whatever the action id is.
            return true;
        });
    }

    private boolean isSetting() {
        return ACTION_SET.equals(getIntent().getAction());
    }

    private void onPinEntered(String pin) {
        // Cleared before the check, so neither a wrong PIN nor a first entry stays on screen.
        pinEdit.setText("");
        if (pin.isEmpty()) {
            return;
        }
        if (!isSetting()) {
            if (PassLockSettings.isPinCorrect(this, pin)) {
                PinCodeManager.onPinConfirmed();
                setResult(RESULT_OK);
                finish();
            } else {
                title.setText(R.string.pin_wrong);
            }
        } else if (firstPin == null) {
            firstPin = pin;
            title.setText(R.string.pin_repeat);
        } else if (firstPin.equals(pin)) {
            PassLockSettings.setPin(this, pin);
            PinCodeManager.onPinConfirmed();
            setResult(RESULT_OK);
            finish();
        } else {
            // A mismatch drops the first entry. For example, 1234 followed by 1243 returns to
            // asking for a new PIN.
            firstPin = null;
            title.setText(R.string.pin_new);
        }
    }

    @Override
    public void onBackPressed() {
        // getCallingActivity is null when the screen was not started for a result, as
        // PinCodeManager starts it. Back then finishes this activity and those below it in the
        // task, instead of uncovering the locked screen.
        if (!isSetting() && getCallingActivity() == null) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
