package com.valmenex.terminal.transport.ssh.base.types;

/**
 * The JSch channel a transport works on. Exec channels are opened per command; Shell and SFTP
 * channels are opened and connected once the session is up.
 */
public enum ChannelType {
    Exec("exec"), SFTP("sftp"), Shell("shell");

    private final String jschName;

    ChannelType(String jschName) {
        this.jschName = jschName;
    }

    public String getJschName() {
        return jschName;
    }
}
