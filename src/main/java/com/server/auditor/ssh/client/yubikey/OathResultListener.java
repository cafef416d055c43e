package com.server.auditor.ssh.client.yubikey;

import com.server.auditor.ssh.client.yubikey.usb.OathDevice;

import java.io.IOException;

/**
 * Gets a YubiKey that was found, over USB or NFC and unlocked, to read its codes.
 */
public interface OathResultListener {
    void onOathRequested(OathDevice device) throws IOException;

    void onCommandResponse(OathStore store, byte[] response, boolean write);
}
