package com.server.auditor.ssh.client.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Reads a host from an opened link such as ssh://user@host:port or telnet://user@host:port (the
 * form Connection.getUri writes).
 */
public class HostIntentParser {

    /** The host the intent's URI names, or null when it names none. */
    public static Host parseHost(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        Integer port = uri.getPort() > 0 ? uri.getPort() : null;
        String user = uri.getUserInfo();
        if ("telnet".equals(uri.getScheme())) {
            return new Host(-1, uri.getHost(), uri.getHost(), null,
                    new TelnetProperties(port, null, null, null, new TelnetIdentity(user, null, false)), null, null, null);
        }
        SshProperties ssh = new SshProperties(null, port, null, null, new Identity(user, null, null, false), null, null);
        return new Host(-1, uri.getHost(), uri.getHost(), ssh, null, null, null, null);
    }
}
