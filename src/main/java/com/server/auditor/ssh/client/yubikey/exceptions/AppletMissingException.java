package com.server.auditor.ssh.client.yubikey.exceptions;

/**
 * The card has no OATH applet.
 */
public class AppletMissingException extends Exception {
}
