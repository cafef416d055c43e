package com.valmenex.terminal.transport.ssh.utils.charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetResolver {
    private CharsetResolver() {
    }

    /** A null, empty, unknown or unsupported name gives UTF-8. */
    public static Charset resolve(String name) {
        try {
            return Charset.forName(name.trim());
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }
}
