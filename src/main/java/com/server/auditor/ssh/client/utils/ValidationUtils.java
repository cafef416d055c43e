package com.server.auditor.ssh.client.utils;

/**
 * Checks of what the user types into the editors.
 */
public final class ValidationUtils {
    private ValidationUtils() {
    }

    /**
     * A user name is one word: no white space, and no '@' or ':', which would split a
     * user@host:port address. Emptiness is the required-field check's business.
     */
    public static boolean isValidUsernameFormat(String username) {
        return username == null || username.matches("[^\\s@:]*");
    }
}
