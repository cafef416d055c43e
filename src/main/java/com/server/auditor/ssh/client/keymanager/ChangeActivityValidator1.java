package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.InputValidator;

/**
 * Stateless validator shared through INSTANCE. validate casts its input to String, so any other
 * type throws ClassCastException.
 */
public final class ChangeActivityValidator1 implements InputValidator {
    public static final ChangeActivityValidator1 INSTANCE = new ChangeActivityValidator1();

    private ChangeActivityValidator1() {
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyManagerChangeActivity._lambda$RZdyvdcyNZ8NhPlEaiDqA30tvec((String) obj);
    }
}
