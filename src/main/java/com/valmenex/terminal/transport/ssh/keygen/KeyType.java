package com.valmenex.terminal.transport.ssh.keygen;

import com.jcraft.jsch.KeyPair;

/**
 * The kinds of key SshKeyGenerator makes (JSch writes no Ed25519 private key, so that kind is not offered).
 */
public enum KeyType {
    RSA, DSA, ECDSA;

    public static int toJschType(KeyType type) {
        switch (type) {
            case DSA:
                return KeyPair.DSA;
            case ECDSA:
                return KeyPair.ECDSA;
            default:
                return KeyPair.RSA;
        }
    }
}
