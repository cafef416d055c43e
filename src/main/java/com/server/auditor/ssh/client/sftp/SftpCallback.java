package com.server.auditor.ssh.client.sftp;

/** Gets the size that AbstractSftpClient.calculateSize worked out, in bytes. */
public interface SftpCallback {
    void onSizeCalculated(Long size);
}
