package com.valmenex.terminal.transport.ssh;

import android.text.TextUtils;

import com.valmenex.terminal.transport.ssh.exec.CommandTask;

/**
 * An SSH shell of a given terminal type that can also run one command when the session comes up
 * (setCommand), hand its output to the ResultCallback and close.
 */
public class FullSshTransport extends EnvironmentSshTransport {

    private final CommandTask.ResultCallback resultCallback;

    public FullSshTransport(String host, int port, String username, String password, String publicKey,
                            String passphrase, String privateKey, HostAppModel proxy, HostAppModel jumpHost,
                            int timeout, int compression, boolean strictHostKey, boolean tcpNoDelay,
                            String terminalType, CommandTask.ResultCallback resultCallback) {
        super(host, port, username, password, publicKey, passphrase, privateKey, proxy, jumpHost, timeout,
                compression, strictHostKey, tcpNoDelay, 0);
        if (!TextUtils.isEmpty(terminalType)) {
            this.terminalType = terminalType;
        }
        this.resultCallback = resultCallback;
    }

    /** Runs on an exec channel once connected; the connection closes once the output is read. */
    public void setCommand(String command) {
        configure(command, output -> {
            disconnect();
            resultCallback.onResult(output);
        });
    }
}
