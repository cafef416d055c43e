/*
 * Registration calls, one per session kind, each keyed by a long id. Only terminal registration
 * takes a flag, and it accepts any Session subtype.
 */
package com.server.auditor.ssh.client.session.service;

import com.valmenex.terminal.sessions.PortForwardingSession;
import com.valmenex.terminal.sessions.Session;
import com.valmenex.terminal.sessions.SftpSession;

/**
 * Where built sessions are registered under their ids.
 */
public interface SessionRegistry {

    void addPortForwarding(long id, PortForwardingSession session);

    void addSftpSession(long id, SftpSession sftpSession);

    void addTerminalSession(long id, Session session, boolean isUpdateNotification);
}
