package com.valmenex.terminal.sessions;

/**
 * What a session is connected to, in words.
 */
public class SessionInfo {
    private final String description;

    public SessionInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
