package com.valmenex.terminal.transport.ssh.keygen;

import com.jcraft.jsch.KeyPair;

/**
 * The kinds of key SshKeyGenerator makes.
 */
public enum KeyType {
    RSA, DSA, ECDSA, ED25519;

    public static int toJschType(KeyType type) {
        switch (type) {
            case DSA:
                return KeyPair.DSA;
            case ECDSA:
                return KeyPair.ECDSA;
            case ED25519:
                return KeyPair.ED25519;
            default:
                return KeyPair.RSA;
        }
    }
}
