/*
 * Checks that a Connection takes its type from the property objects it is built with, and that an
 * Identity takes its authentication type from the credentials it holds. SSH, telnet, both, none or
 * local properties give the five ConnectionType values checked here, and local properties also
 * make the host type local. An Identity with a key and an empty password counts as key-only; one
 * with both a password and a key counts as PasswordAndKey; one with a password and no key counts
 * as Password.
 */
package com.server.auditor.ssh.client.models.connections;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void typeFollowsThePropertiesAndAuthenticationTheCredentials() {
        SshKeyDBModel key = new SshKeyDBModel("work", "", "PRIVATE", "PUBLIC");
        Identity keyOnly = new Identity("root", "", key, false);
        // SSH on port 22 with the key-only identity; the other arguments are left null.
        SshProperties ssh = new SshProperties(null, 22, null, null, keyOnly, null, null);
        TelnetProperties telnet = new TelnetProperties(23, null, null, null, new TelnetIdentity("root", "pw", false));

        assertEquals(ConnectionType.ssh, new Connection(1, null, "h", null, ssh, null, null).getType());
        assertEquals(ConnectionType.telnet, new Connection(1, null, "h", null, null, telnet, null).getType());
        assertEquals(ConnectionType.both_ssh_telnet, new Connection(1, null, "h", null, ssh, telnet, null).getType());
        // With no properties at all the type is none, not an exception.
        assertEquals(ConnectionType.none, new Connection(1, null, "h", null, null, null, null).getType());
        Connection local = new Connection(1, null, "h", null, null, null, new LocalProperties("/system/bin/sh"));
        assertEquals(ConnectionType.local, local.getType());
        assertEquals(HostType.local, local.getHostType());

        assertEquals(Authentication.Type.Key, keyOnly.getType());
        assertEquals(Authentication.Type.PasswordAndKey, new Identity("root", "pw", key, false).getType());
        assertEquals(Authentication.Type.Password, new Identity("root", "pw", null, false).getType());
    }
}
