/*
 * Presents one S3 bucket as a file-browser client by adapting the shared AbstractSftpClient
 * contract to an SftpSession. Storage-class calls go straight to the session. Rename and size
 * calculation run as SftpTask work on the inherited executor. Connecting and disconnecting only
 * report the current path to the callback. Terminal-related members return fixed values because no
 * shell exists behind a bucket.
 */
package com.server.auditor.ssh.client.sftp.aws.s3;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.server.auditor.ssh.client.sftp.AbstractSftpClient;
import com.server.auditor.ssh.client.sftp.SftpCallback;

import java.util.List;

public class S3Session extends AbstractSftpClient {

    /**
     * Set once in the constructor and returned by getHostName.
     */
    private String bucketName;

    /**
     * bucketName also serves as the host name shown for this session.
     */
    public S3Session(SftpSession session, String bucketName) {
        this.session = session;
        this.bucketName = bucketName;
    }

    @Override
    public void connect() {
        // Nothing is opened here; the session is expected to exist already, and the listener only
        // learns the inherited currentPath, which may be unset until resolveCurrentPath runs.
        callback.onCurrentDirectory(currentPath);
    }

    @Override
    public void disconnect() {
        callback.onDisconnected(currentPath);
    }

    @Override
    public void changePermissions(String path, int permissions) {
        // No-op for S3
    }

    @Override
    public void changeStorageClass(String path, StorageClass storageClass, StorageClassCallback storageClassCallback) {
        // Both storage-class calls hand the caller's callback to the session, which reports the
        // outcome through it.
        session.setStorageClass(path, storageClass, storageClassCallback);
    }

    @Override
    public void fetchStorageClass(String path, StorageClassCallback storageClassCallback) {
        session.getStorageClass(path, storageClassCallback);
    }

    @Override
    public void rename(String oldPath, String newPath) {
        // Runs asynchronously on the shared executor; the result arrives through the task, not
        // from this call.
        new SftpTask().executeOnExecutor(executor, Operations.RENAME, oldPath, newPath);
    }

    @Override
    public boolean executeCommand(String command, TerminalSession commandCallback) {
        // No-op for S3
        return false;
    }

    @Override
    public String getHostName() {
        return bucketName;
    }

    @Override
    public long getSessionId() {
        // There is no terminal behind this session, so it has a fixed id of 0 and a null terminal
        // session.
        return 0;
    }

    @Override
    public TerminalSession getTerminalSession() {
        return null;
    }

    @Override
    public String resolveCurrentPath() {
        // Asks the session for its path and also caches it in currentPath, which connect and
        // disconnect later report.
        return currentPath = session.getCurrentPath();
    }

    @Override
    public void calculateSize(String path, List<TerminalTransport> paths, SftpCallback callback) {
        // The callback is stored before the task starts, so the task can report the total through
        // sizeCallback; a second call replaces the callback of an earlier one.
        this.sizeCallback = callback;
        new SftpTask(paths).executeOnExecutor(executor, Operations.SIZE_CALCULATION, path);
    }
}
