package com.server.auditor.ssh.client.widget.validation;

/**
 * One rule a field's input must satisfy.
 */
public interface InputValidator<T> {
    boolean validate(T input);
}
