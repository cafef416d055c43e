/*
 * Writes what a prompt received into a host's SSH settings: username and password go into an
 * identity through saveToIdentity, named by column, and the passphrase goes onto the SSH key row.
 * The host is looked up by the connection's host id on each call, and every row written is built
 * by values().
 */
package com.server.auditor.ssh.client.session;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.adapters.DBAdapter;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.interfaces.ContentValuesConvertible;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * Saves what was typed in a prompt to the saved host's SSH settings, for its next connections; the
 * changed rows are marked for the next sync. A connection without a saved host keeps nothing.
 */
final class CredentialsStore {

    private CredentialsStore() {
    }

    static void saveUsername(Connection connection, String username) {
        saveToIdentity(connection, "username", username);
    }

    static void savePassword(Connection connection, int sessionId, String password) {
        saveToIdentity(connection, "password", password);
    }

    static void savePassphrase(Connection connection, String passphrase) {
        // Only a host with SSH settings and a key gets the passphrase, written on the key row
        // itself with no copy step.
        Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(connection.getHostId());
        SshProperties ssh = host != null ? host.getSshProperties() : null;
        if (ssh != null && ssh.getSshKey() != null) {
            AppServices.getInstance().getSshKeyDBAdapter()
                    .editByLocalId(ssh.getSshKey().getIdInDatabase(), values("passphrase", passphrase));
        }
    }

    /**
     * The host's own identity is edited. A saved identity, which other hosts share, is left alone:
     * the host gets a copy with the new value instead.
     */
    private static void saveToIdentity(Connection connection, String column, String value) {
        AppServices services = AppServices.getInstance();
        Host host = services.getHostsDBAdapter().getApplicationModel(connection.getHostId());
        if (host == null) {
            return;
        }
        SshProperties ssh = host.getSshProperties();
        Identity identity = ssh != null ? ssh.getIdentity() : null;
        if (identity != null && !identity.isVisible()) {
            services.getIdentityDBAdapter().editByLocalId(identity.getId(), values(column, value));
            return;
        }
        // The copy is hidden (is_visible 0), so the identity list never offers it; it takes the
        // shared identity's username, password and key id, then the new value: saving password y
        // over root/x gives root/y with the same key.
        ContentValues copy = values("is_visible", 0);
        if (identity != null) {
            copy.put("username", identity.getUsername());
            copy.put("password", identity.getPassword());
            copy.put("ssh_key_id", identity.getSshKey() != null ? identity.getSshKey().getIdInDatabase() : null);
        }
        copy.put(column, value);
        // The new identity's row id goes into identity_id: an existing SSH config row is
        // repointed, otherwise a new config row is inserted and the host's ssh_config_id is set to
        // it.
        ContentValues config = values("identity_id", insert(services.getIdentityDBAdapter(), copy));
        if (ssh != null) {
            services.getSshConfigDBAdapter().editByLocalId(ssh.getDbId(), config);
        } else {
            services.getHostsDBAdapter().editByLocalId(connection.getHostId(),
                    values("ssh_config_id", insert(services.getSshConfigDBAdapter(), config)));
        }
    }

    private static ContentValues values(String column, Object value) {
        ContentValues values = new ContentValues();
        // Every value is stored as its toString text (0 becomes "0", a row id its decimal digits);
        // null stays null.
        values.put(column, value == null ? null : value.toString());
        values.put("status", BaseDBModel.STATUS_TO_SYNC);
        return values;
    }

    /**
     * The raw adapter takes a lambda whose one method hands back the prepared values; the long
     * that add returns is used as the new row's id.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static long insert(DBAdapter adapter, ContentValues values) {
        return adapter.add((ContentValuesConvertible) () -> values);
    }
}
