/*
 * Thrown by OathDevice when the applet replies with any status other than 9000.
 */
package com.server.auditor.ssh.client.yubikey.exceptions;

import java.io.IOException;

/**
 * The OATH applet refused a command: the response holds its status word.
 */
public class ApplicationErrorException extends IOException {
    private final byte[] response;
    private final boolean write;

    public ApplicationErrorException(byte[] response, boolean write) {
        // Formats the last two bytes in hex, so {0x6A, 0x82} gives "OATH applet status 6A82". The
        // response must hold at least two bytes.
        super(String.format("OATH applet status %02X%02X", response[response.length - 2], response[response.length - 1]));
        this.response = response;
        this.write = write;
    }

    public byte[] getResponse() {
        return response;
    }

    /**
     * OathDevice.send always passes false here.
     */
    public boolean isWrite() {
        return write;
    }
}
