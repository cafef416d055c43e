package com.server.auditor.ssh.client.sftp;

/** Told by SftpManager how opening a file client went. */
public interface SftpConnectionListener {
    void onConnected(AbstractSftpClient client);

    void onConnectionFailed(String message);

    void onDisconnected();
}
