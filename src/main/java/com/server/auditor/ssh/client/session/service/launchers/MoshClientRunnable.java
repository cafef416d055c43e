package com.server.auditor.ssh.client.session.service.launchers;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.ssh.config.SshSessionOptions;

/**
 * Captures every argument when constructed so the prepared session can be started later with
 * exactly those values. run passes them unchanged, in the same order, to
 * TerminalSessionHelper.startPreparedSession.
 */
public final class MoshClientRunnable implements Runnable {

    private final TerminalSessionHelper helper;
    private final Connection connection;
    private final String data;
    private final String extraData;
    private final Integer sessionId;
    private final SshSessionOptions options;
    private final boolean forceInteract;
    private final SshUserInfo userInfo;
    private final SessionCallback callback;
    private final boolean testSession;

    public MoshClientRunnable(TerminalSessionHelper helper, Connection connection, String data, String extraData, Integer sessionId, SshSessionOptions options, boolean forceInteract, SshUserInfo userInfo, SessionCallback callback, boolean testSession) {
        this.helper = helper;
        this.connection = connection;
        this.data = data;
        this.extraData = extraData;
        this.sessionId = sessionId;
        this.options = options;
        this.forceInteract = forceInteract;
        this.userInfo = userInfo;
        this.callback = callback;
        this.testSession = testSession;
    }

    @Override
    public final void run() {
        TerminalSessionHelper.startPreparedSession(this.helper, this.connection, this.data, this.extraData, this.sessionId, this.options, this.forceInteract, this.userInfo, this.callback, this.testSession);
    }
}
