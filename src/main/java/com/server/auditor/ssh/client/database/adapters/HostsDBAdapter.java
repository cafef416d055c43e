/*
 * Reads the hosts table and turns a host row into a Host connection model by following its
 * references. These are its group, its SSH config (its own or the group's), its telnet config
 * joined with the identity's credentials, and its local config with a startup snippet. Related
 * tables are reached through the AppServices adapters. The telnet config and the port knocking
 * script are read through raw queries on this adapter's database.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.List;

public class HostsDBAdapter extends DBAdapter<HostDBModel> {

    public HostsDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "hosts", HostDBModel::new);
    }

    /**
     * The rows of one group, leaving out those with deleted status, ordered by local id as every
     * DBAdapter query is.
     */
    public List<HostDBModel> getItemsListByGroupId(long groupId) {
        return query("group_id=? and status!=?", String.valueOf(groupId), String.valueOf(BaseDBModel.STATUS_DELETED));
    }

    /**
     * The saved host as a connection: its SSH config (else its group's), telnet config with
     * credentials, and local shell. Null when there is no such row.
     */
    public Host getApplicationModel(Long id) {
        // A null id and a missing row both give null without building anything.
        HostDBModel model = id != null ? getItemByLocalId(id) : null;
        return model != null ? getApplicationModel(model) : null;
    }

    /** The host row already read, as a connection. */
    public Host getApplicationModel(HostDBModel model) {
        // Related rows come from the current AppServices adapters, which share this application's
        // database helper.
        AppServices services = AppServices.getInstance();
        GroupDBModel group = model.getGroupId() != null ? services.getGroupDBAdapter().getItemByLocalId(model.getGroupId()) : null;
        // The host's own SSH config wins, and the group's is used only when the host has none. For
        // example, a null host config and group config 5 give config 5; if both are null, there
        // are no SSH properties.
        Long sshConfigId = model.getSshConfigId() != null ? model.getSshConfigId() : group != null ? group.getSshConfigId() : null;
        SshConfigDBModel sshConfig = sshConfigId != null ? services.getSshConfigDBAdapter().getItemByLocalId(sshConfigId) : null;
        SshProperties ssh = sshConfig != null ? sshConfig.convertToSshConfig() : null;
        // A dangling id whose row is gone gives null here and no local properties, as with the SSH
        // config.
        LocalConfigDBModel localConfig = model.getLocalConfigId() != null
                ? services.getLocalConfigDBAdapter().getItemByLocalId(model.getLocalConfigId()) : null;
        LocalProperties local = null;
        if (localConfig != null) {
            SnippetDBModel snippet = localConfig.getStartupSnippetId() != null
                    ? services.getSnippetDBAdapter().getItemByLocalId(localConfig.getStartupSnippetId()) : null;
            local = new LocalProperties(localConfig.getLocalShellPath(), localConfig.getColorScheme(),
                    localConfig.getCharset(), snippet != null ? snippet.toSnippetItem() : null);
        }
        return new Host(model.getIdInDatabase(), model.getAddress(), model.getAlias(), ssh,
                getTelnetProperties(model.getTelnetConfigId()), local, group, model.getOsModelType());
    }

    /**
     * The port knocking script stored for the host (such as "8080, 53:UDP, 9000:P"), or null.
     */
    public String getPortKnocking(long hostId) {
        // Only the first matching row is read, and rows with status 2 are skipped.
        try (Cursor cursor = getDatabase().rawQuery("SELECT expression FROM port_knockings WHERE host_id=? AND status!=2",
                new String[]{String.valueOf(hostId)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private TelnetProperties getTelnetProperties(Long configId) {
        if (configId == null) {
            return null;
        }
        // The LEFT JOIN keeps a telnet config that has no identity; username and password then
        // read as null.
        try (Cursor cursor = getDatabase().rawQuery("SELECT t.port, t.color_schema, t.charset, i.username, i.password"
                + " FROM telnet_config t LEFT JOIN identity i ON t.identity_id = i._id WHERE t._id=?",
                new String[]{String.valueOf(configId)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // isNull is checked first, so a missing port stays null rather than whatever getInt
            // returns for a null column.
            return new TelnetProperties(cursor.isNull(0) ? null : cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), null, new TelnetIdentity(cursor.getString(3), cursor.getString(4), false));
        }
    }
}
