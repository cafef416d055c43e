package com.server.auditor.ssh.client.yubikey.exceptions;

import java.io.IOException;

/**
 * Selecting the OATH applet failed for another reason than its absence.
 */
public class AppletSelectException extends IOException {
    public AppletSelectException(String message) {
        super(message);
    }
}
