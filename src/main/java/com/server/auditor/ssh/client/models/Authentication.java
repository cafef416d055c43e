package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Credentials the transport builders sign in with.
 */
public interface Authentication {

    enum Type {
        Key, PasswordAndKey, Password
    }

    Type getType();

    SshKeyDBModel getSshKey();

    String getUsername();

    String getPassword();
}
