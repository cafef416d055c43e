/*
 * Builds a full set of linked rows through raw inserts: key, identity, startup snippet, SSH
 * config, group, telnet config, a jump host, the target host and a chain_hosts row. It then reads
 * them back through the app's adapters. The test checks that the host takes its SSH settings from
 * its group, keeps its own telnet config and OS model, and resolves its key, snippet and
 * credentials. It also checks that the chain resolves through the config and that cloneConnection
 * makes an independent copy.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.SnippetItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HostsDBAdapterTest {
    /**
     * Opened when the test instance is built; JUnit builds a new instance for each test method.
     */
    private final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    /**
     * Column/value pairs stored through String.valueOf; insertOrThrow fails the test on a schema
     * or constraint error.
     */
    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insertOrThrow(table, null, values);
    }

    @Test
    public void savedHostBecomesAConnectionWithItsConfigsAndCredentials() {
        long key = insert("ssh_key", "label", "work", "private_key", "PRIVATE");
        long identity = insert("identity", "username", "root", "password", "secret", "ssh_key_id", key);
        long snippet = insert("snippet", "title", "uptime", "expression", "uptime");
        long config = insert("ssh_config", "port", 2222, "identity_id", identity, "start_up_snippet_id", snippet,
                "is_use_agent_forwarding", 0);
        long group = insert("groups", "title", "servers", "ssh_config_id", config);
        long telnet = insert("telnet_config", "port", 2323, "identity_id", identity);
        long jump = insert("hosts", "address", "jump.example.com", "group_id", group);
        // The host has its own telnet config but no ssh_config_id, so its SSH side must come from
        // the group's config.
        long host = insert("hosts", "address", "db.example.com", "alias", "db", "group_id", group,
                "telnet_config_id", telnet, "os_model_type", "debian");
        // host_chain lists host ids separated by commas, the jump host first.
        insert("chain_hosts", "ssh_config_id", config, "host_chain", jump + "," + host);

        HostsDBAdapter adapter = AppServices.getInstance().getHostsDBAdapter();
        Host model = adapter.getApplicationModel(host);
        // No SSH config of its own: the group's.
        assertEquals(ConnectionType.both_ssh_telnet, model.getType());
        // The URI combines the identity's user, the host's address and port 2222 from the group's
        // config.
        assertEquals("ssh://root@db.example.com:2222", model.getUri().toString());
        assertEquals("PRIVATE", model.getSshProperties().getSshKey().getPrivateKey());
        assertEquals("uptime", model.getSshProperties().getStartupSnippet().getScript());
        assertEquals("secret", model.getTelnetProperties().getIdentity().getPassword());
        assertEquals(Integer.valueOf(2323), model.getTelnetProperties().getPort());
        assertEquals(HostIconFactory.OsModel.debian, model.getOsModelType());
        assertEquals(Long.valueOf(host), model.getHostId());
        // An id with no row gives null rather than an exception.
        assertNull(adapter.getApplicationModel(999L));

        ChainingHost chain = AppServices.getInstance().getChainHostsDBAdapter()
                .getChainHostAppModelByConfigId(model.getSshProperties().getDbId());
        assertEquals("jump.example.com", chain.getHostList().get(0).getHost());
        // Both chained hosts come back in stored order, the jump host first.
        assertEquals(2, chain.getHostList().size());

        // A clone is deep: changing it leaves the saved host's connection alone.
        Connection clone = model.cloneConnection();
        // Replacing the clone's snippet must leave the original's "uptime", so the SSH properties
        // are not shared between the two.
        clone.getSshProperties().setStartupSnippet(new SnippetItem("vim file", -1L));
        assertEquals("uptime", model.getSshProperties().getStartupSnippet().getScript());
        // The clone is still a Host and keeps the OS model and user.
        assertEquals(HostIconFactory.OsModel.debian, ((Host) clone).getOsModelType());
        assertEquals("root", clone.getSshProperties().getUser());
    }
}
