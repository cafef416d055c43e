package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.InputValidator;

/**
 * Holds an activity, a byte array and a string given at construction. validate casts its input to
 * String and passes all four on.
 */
public final class ChangeActivityValidator2 implements InputValidator {
    private final SshKeyManagerChangeActivity activity;
    private final byte[] bytes;
    private final String text;

    public ChangeActivityValidator2(SshKeyManagerChangeActivity sshKeyManagerChangeActivity, byte[] bArr, String str) {
        this.activity = sshKeyManagerChangeActivity;
        this.bytes = bArr;
        this.text = str;
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyManagerChangeActivity._lambda$VtefCWZZWUREH5lG487LNkti_bA(this.activity, this.bytes, this.text, (String) obj);
    }
}
