package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.transport.files.listing.ListingOptions;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;

/** The actions of a panel's header menu, carried out by the panel. */
public interface SftpFileListener {
    void onHiddenModeChanged(ListingOptions mode);

    void onCopyName(TerminalTransport item);

    void onPutPath(String name);

    void onRunScript(String name);

    void onNewFolder(String currentFolder);
}
