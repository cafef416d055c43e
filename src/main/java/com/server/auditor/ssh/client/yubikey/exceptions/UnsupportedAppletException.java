package com.server.auditor.ssh.client.yubikey.exceptions;

/**
 * The OATH applet answered without a version this client speaks to.
 */
public class UnsupportedAppletException extends Exception {
}
