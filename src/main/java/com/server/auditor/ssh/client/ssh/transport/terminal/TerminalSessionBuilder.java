package com.server.auditor.ssh.client.ssh.transport.terminal;

import com.server.auditor.ssh.client.session.service.SessionRegistry;
import com.server.auditor.ssh.client.ssh.transport.factory.builder.base.BaseTransportBuilder;
import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.core.base.ShellTransport;
import com.valmenex.terminal.transport.core.types.TerminalType;

/**
 * Makes the terminal session of a session id from a transport factory and registers it, unconnected,
 * under that id. The font, bell and key mapping go to the terminal view (TerminalTab gives it them
 * from the same options); the plain view draws no cursor, so the cursor style is not used.
 */
public class TerminalSessionBuilder {
    private final Integer sessionId;
    private final SessionRegistry registry;
    private final ColorScheme colorScheme;
    private final BaseTransportBuilder factory;
    private TerminalType terminalType = TerminalType.XTERM_256COLOR;
    private String charset = "UTF-8";
    private boolean detectOsType;

    public TerminalSessionBuilder(Integer sessionId, SessionRegistry registry, float fontSize, String fontFamily,
                                  String cursorStyle, boolean bellMode, ColorScheme colorScheme,
                                  BaseTransportBuilder factory) {
        this.sessionId = sessionId;
        this.registry = registry;
        this.colorScheme = colorScheme;
        this.factory = factory;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    public void setKeyMapping(String keyMapping) {
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setDetectOsType(boolean detectOsType) {
        this.detectOsType = detectOsType;
    }

    public TerminalSession build() {
        ShellTransport transport = (ShellTransport) factory.getTransport();
        transport.setTerminalType(terminalType);
        TerminalSession session = new TerminalSession(transport, charset, detectOsType);
        session.getEmulator().setColorScheme(colorScheme);
        registry.addTerminalSession(sessionId, session, true);
        return session;
    }
}
