package com.server.auditor.ssh.client.session.service.launchers;

import com.valmenex.terminal.transport.ssh.exec.CommandTask;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.ssh.config.SshSessionOptions;

/**
 * Carries the session arguments until the command finishes. onResult forwards them to
 * TerminalSessionHelper.handleCommandResult, with the result string as the last argument.
 */
public final class TerminalResultCallback implements CommandTask.ResultCallback {

    private final TerminalSessionHelper helper;
    private final Connection connection;
    private final Integer sessionId;
    private final SshSessionOptions options;
    private final boolean forceInteract;
    private final SshUserInfo userInfo;
    private final SessionCallback callback;
    private final boolean testSession;

    public TerminalResultCallback(TerminalSessionHelper helper, Connection connection, Integer sessionId, SshSessionOptions options, boolean forceInteract, SshUserInfo userInfo, SessionCallback callback, boolean testSession) {
        this.helper = helper;
        this.connection = connection;
        this.sessionId = sessionId;
        this.options = options;
        this.forceInteract = forceInteract;
        this.userInfo = userInfo;
        this.callback = callback;
        this.testSession = testSession;
    }

    @Override
    public final void onResult(String result) {
        TerminalSessionHelper.handleCommandResult(this.helper, this.connection, this.sessionId, this.options, this.forceInteract, this.userInfo, this.callback, this.testSession, result);
    }
}
