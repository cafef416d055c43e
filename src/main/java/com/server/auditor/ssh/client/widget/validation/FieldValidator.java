package com.server.auditor.ssh.client.widget.validation;

import android.widget.EditText;

/**
 * Checks an edit field's text against a rule, showing the error on the field or silently.
 */
public class FieldValidator {
    private final EditText mEditText;

    public FieldValidator(EditText editText) {
        mEditText = editText;
    }

    /** Checks the text; shows errorRes on the field when the rule fails, clears it otherwise. */
    public boolean validate(int errorRes, InputValidator<String> rule) {
        boolean valid = isValid(rule);
        mEditText.setError(valid ? null : mEditText.getContext().getString(errorRes));
        return valid;
    }

    /** Checks the text without touching the field. */
    public boolean isValid(InputValidator<String> rule) {
        return rule.validate(mEditText.getText().toString());
    }
}
