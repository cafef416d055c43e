package com.valmenex.terminal.transport.ssh;

/**
 * Key material beside the private key and passphrase that SshTransport takes as strings: the
 * public key (optional; JSch derives it from the private key when it is null).
 */
public class SshCredentials {
    private final String publicKey;

    public SshCredentials(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
