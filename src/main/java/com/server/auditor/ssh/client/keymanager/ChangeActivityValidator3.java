package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.InputValidator;

/**
 * Holds the same state as ChangeActivityValidator2 but hands it to a different check in
 * SshKeyManagerChangeActivity. The input must be a String.
 */
public final class ChangeActivityValidator3 implements InputValidator {
    private final SshKeyManagerChangeActivity activity;
    private final byte[] bytes;
    private final String text;

    public ChangeActivityValidator3(SshKeyManagerChangeActivity sshKeyManagerChangeActivity, byte[] bArr, String str) {
        this.activity = sshKeyManagerChangeActivity;
        this.bytes = bArr;
        this.text = str;
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyManagerChangeActivity._lambda$W5jxp1ZOc8wqPqATe17_SAtCBT4(this.activity, this.bytes, this.text, (String) obj);
    }
}
