package com.server.auditor.ssh.client.sftp;

import android.view.View;

import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;

import java.util.List;

/**
 * What a file client reports to the panel showing it, on the main thread. An error is empty on
 * success. A transfer or delete reports each failed item with its path and the listener of the
 * skip / skip all / retry / cancel buttons, then once more with both empty when it is done.
 */
public interface SftpView {
    void onPermissionsChanged(String error);

    void onUploadResult(String error, String path, View.OnClickListener actionListener);

    void onDeleteResult(String error, String path, View.OnClickListener actionListener);

    void onDownloadResult(String error, String path, View.OnClickListener actionListener);

    void onCurrentDirectory(String path);

    void onRootDirectory(String path);

    void onDirectoryChanged(boolean changed);

    /** 66: the session is not connected. */
    void onError(int code);

    void onFolderCreated(String error);

    void onRenamed(String error);

    void onFilesListed(List<TerminalTransport> files, String error);

    void onDisconnected(String path);
}
