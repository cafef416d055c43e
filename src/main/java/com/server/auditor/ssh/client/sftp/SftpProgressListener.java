package com.server.auditor.ssh.client.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

/**
 * Used to track progress when copying files from and to local machine
 */
public interface SftpProgressListener extends SftpProgressMonitor {
    void onTransferEnd();

    /**
     * Called once with the total byte count before the transfer starts.
     */
    void onTotalBytes(long total);

    boolean isCancelled();
}
