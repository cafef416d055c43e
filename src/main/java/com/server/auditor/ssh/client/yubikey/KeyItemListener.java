/*
 * Callback for a tap on one code row in the YubiKey code list.
 */
package com.server.auditor.ssh.client.yubikey;

public interface KeyItemListener {
    void onKeyClick(KeyItem keyItem);
}
