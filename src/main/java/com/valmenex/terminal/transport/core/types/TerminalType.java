package com.valmenex.terminal.transport.core.types;

/**
 * The terminal type announced to the peer (pty type for SSH, TTYPE for telnet).
 */
public enum TerminalType {
    XTERM_256COLOR("xterm-256color"), XTERM("xterm"), VT100("vt100"), VT220("vt220"),
    LINUX("linux"), ANSI("ansi");

    private final String name;

    TerminalType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Unknown or null names give xterm-256color. */
    public static TerminalType fromName(String name) {
        for (TerminalType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return XTERM_256COLOR;
    }
}
