/*
 * Wraps an already open SftpSession as a file client: it stores the session, id, connection and
 * optional terminal session, submits permission, rename and size tasks through the base class, and
 * sends shell commands to a terminal session.
 */
package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

public class ConnectedSftpClient extends AbstractSftpClient {
    private final long sessionId;
    private final Connection connection;
    private TerminalSession terminalSession;

    /**
     * The session is required. The connection and terminalSession may be null.
     */
    ConnectedSftpClient(SftpSession session, long sessionId, Connection connection) {
        // Checked before any field is set, since every task calls isConnected on the session.
        if (session == null) {
            throw new NullPointerException("Sftp Session cannot be null");
        }
        this.session = session;
        this.sessionId = sessionId;
        this.connection = connection;
    }
    ConnectedSftpClient(SftpSession session, long sessionId, Connection connection, TerminalSession terminalSession) {
        this(session, sessionId, connection);
        this.terminalSession = terminalSession;
    }

    @Override
    public void connect() {
        // Reports currentPath as it stands; it stays null until resolveCurrentPath or a directory
        // change sets it.
        callback.onCurrentDirectory(currentPath);
    }


    @Override
    public void changePermissions(final String model, final int permissions) {
        new SftpTask().executeOnExecutor(executor, Operations.PERMISSIONS, model, permissions);
    }

    @Override
    public void rename(final String from, final String to) {
        new SftpTask().executeOnExecutor(executor, Operations.RENAME, from, to);
    }

    @Override
    public void calculateSize(final String path, List<TerminalTransport> models, SftpCallback sizeCallback) {
        // Stored before submitting so the SIZE_CALCULATION result step finds it.
        this.sizeCallback = sizeCallback;
        new SftpTask(models).executeOnExecutor(executor, Operations.SIZE_CALCULATION, path);
    }

    @Override
    public boolean executeCommand(String command, TerminalSession commandCallback) {
        // A passed-in session takes precedence over the stored one; false means neither was
        // available and nothing ran.
        if (commandCallback != null) {
            commandCallback.execute(command);
            return true;
        } else if (terminalSession != null) {
            terminalSession.execute(command);
            return true;
        }
        return false;
    }

    @Override
    public String resolveCurrentPath() {
        // Also updates currentPath, which later tasks work relative to.
        return currentPath = session.getCurrentPath();
    }

    @Override
    public void uploadFiles(String currentPath, List<TerminalTransport> models, String targetPath, SftpProgressListener progressMonitor) {
        new SftpTask(models, progressMonitor).executeOnExecutor(executor, Operations.COPY_FROM_LOCAL, currentPath, targetPath);
    }

    @Override
    public boolean sendCommand(String command) {
        return executeCommand(command, null);
    }

    @Override
    public void goHome() {
        if (rootPath == null) {
            new SftpTask().executeOnExecutor(executor, Operations.ROOT);
        } else {
            callback.onRootDirectory(rootPath);
        }
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

}
