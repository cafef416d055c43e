/*
 * Holds fixed groups of command labels for the extra keyboard. They are built with Arrays.asList,
 * so each list has a fixed size and calling add or remove on it throws
 * UnsupportedOperationException.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import java.util.Arrays;
import java.util.List;

/**
 * The extra keyboard's commands, in groups as the shortcuts list shows them; the function keys
 * are pro-only.
 */
public final class KeyboardCommands {
    public static final List<String> firstShortcuts = Arrays.asList("Esc", "Tab", "Ctrl", "Alt");
    /**
     * Arrow glyphs in the order up, down, left, right.
     */
    public static final List<String> secondShortcuts = Arrays.asList("\u2191", "\u2193", "\u2190", "\u2192");
    public static final List<String> thirdShortcuts = Arrays.asList("Home", "End", "PgUp", "PgDn");
    public static final List<String> fourthShortcuts = Arrays.asList("Ins", "Del");
    public static final List<String> fifthShortcuts = Arrays.asList("-", "/", "|", "~", "_");
    public static final List<String> sixthShortcuts = Arrays.asList("Ctrl+C", "Ctrl+D", "Ctrl+Z", "Ctrl+L");
    public static final List<String> seventhShortcuts = Arrays.asList("Ctrl+A", "Ctrl+E", "Ctrl+R");
    public static final List<String> eighthShortcuts = Arrays.asList("F1", "F2", "F3", "F4", "F5", "F6",
            "F7", "F8", "F9", "F10", "F11", "F12");
    public static final List<String> extraShortcuts = Arrays.asList("Paste", "Snippets");
    /**
     * This is the same list object as eighthShortcuts, not a copy, so both names always hold the
     * same twelve function keys.
     */
    public static final List<String> proShortcuts = eighthShortcuts;

    private KeyboardCommands() {
    }
}
