/*
 * Runs full syncs from the app's sync helper against a local SyncServer and checks both the JSON
 * request it sends and the database rows afterwards. Before each test, a fresh server is started
 * and its base URL and a token go into the default preferences. Rows are written straight into the
 * app database through insert and read back as "id/status" strings through row.
 * startFullSync().get() waits for the sync to finish, so the assertions after it see its final
 * effects.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncserver.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the app's own database, so the test expects rows inserted here to appear in the sync
     * request and to be updated by the sync.
     */
    private final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        server = new SyncServer(0);
        // commit() writes synchronously, so the URL and token are in place before any test body
        // starts a sync.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppPreferences.KEY_SYNC_SERVER_URL, server.getBaseUrl())
                .putString(AppPreferences.KEY_SYNC_TOKEN, "token").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Takes column/value pairs in order: for example, insert("hosts", "address", "a", "status", 0)
     * stores address "a" and status "0". Every value goes in through String.valueOf, and an odd
     * count of arguments throws ArrayIndexOutOfBoundsException. Returns the new row's _id, and
     * insertOrThrow raises on failure instead of returning -1.
     */
    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insertOrThrow(table, null, values);
    }

    /**
     * Reads one row by _id as "id_on_server/status", for example "300/0", or null when no row has
     * that _id, as for a row removed by the sync.
     */
    private String row(String table, long id) {
        try (Cursor c = db.query(table, new String[]{"id_on_server", "status"}, "_id=?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) + "/" + c.getInt(1) : null;
        }
    }

    @Test
    public void fullSyncSendsTheChangedRowsAndStoresTheServerIds() throws Exception {
        // One host has server id 7 and status 0, while the second host has no server id, so rules
        // and the knocking refer to hosts in both states.
        long synced = insert("hosts", "address", "a.example.com", "id_on_server", 7, "status", 0);
        long fresh = insert("hosts", "address", "b.example.com");
        long localRule = insert("port_forwarding", "pf_type", "Local Rule", "local_port", 8080,
                "hostname", "localhost", "remote_port", 80, "host_id", synced, "label", "web");
        long remoteRule = insert("port_forwarding", "pf_type", "Remote Rule", "local_port", 22,
                "remote_port", 2222, "host_id", fresh, "id_on_server", 300);
        long knock = insert("port_knockings", "title", "knock", "expression", "22:tcp,1000:p", "host_id", synced);
        long newSnippet = insert("snippet", "title", "df", "expression", "df -h");
        long oldSnippet = insert("snippet", "title", "top", "expression", "top", "id_on_server", 310);
        long deleted = insert("snippet", "title", "ls", "expression", "ls", "id_on_server", 320, "status", 2);
        AppServices.getInstance().getSshKeyApiAdapter().postItem(new SshKeyDBModel("work", "", "PRIVATE", "PUBLIC"));

        AppServices.getInstance().getSyncServiceHelper().startFullSync().get();

        JsonObject request = server.getLastRequest();
        JsonArray rules = request.getAsJsonArray("pf_rule_set");
        JsonObject local = rules.get(0).getAsJsonObject();
        // A rule whose host already has a server id names that host by number, 7 here, not by its
        // local _id.
        assertEquals(localRule, local.get("local_id").getAsLong());
        assertEquals(7, local.get("host").getAsLong());
        assertEquals("Local Rule", local.get("pf_type").getAsString());
        assertEquals(8080, local.get("local_port").getAsInt());
        JsonObject remote = rules.get(1).getAsJsonObject();
        // A rule on a host without a server id refers to it as "host_set/<local _id>", pointing at
        // the host sent in the same request.
        assertEquals(300, remote.get("id").getAsLong());
        assertEquals("host_set/" + fresh, remote.get("host").getAsString());
        JsonObject knocking = request.getAsJsonArray("port_knocking_set").get(0).getAsJsonObject();
        assertEquals("22:tcp,1000:p", knocking.get("expression").getAsString());
        assertEquals(7, knocking.get("host").getAsLong());
        JsonArray snippets = request.getAsJsonArray("snippet_set");
        // A snippet that was never synced goes out without an id and a known one goes out with its
        // id, while the status-2 row is sent only as its server id under deleted.
        assertFalse(snippets.get(0).getAsJsonObject().has("id"));
        assertEquals(310, snippets.get(1).getAsJsonObject().get("id").getAsLong());
        assertEquals("[320]", request.getAsJsonObject("deleted").get("snippet_set").toString());
        assertEquals("work", request.getAsJsonArray("sshkey_set").get(0).getAsJsonObject().get("label").getAsString());

        // The server's ids are stored, the rows marked synced, the deleted row gone.
        long ruleId = server.getSet("pf_rule_set").keySet().stream().filter(id -> id != 300).findFirst().get();
        // ruleId is the id in the server's rule set other than 300, which is the id the server
        // gave the new local rule; the local row must now hold it with status 0.
        assertEquals(ruleId + "/0", row("port_forwarding", localRule));
        assertEquals("300/0", row("port_forwarding", remoteRule));
        assertEquals(server.getSet("host_set").size(), 1);
        // These rows had no server id before the sync; each must now have an id_on_server that no
        // longer starts with -1.
        assertFalse(row("hosts", fresh).startsWith("-1"));
        assertFalse(row("port_knockings", knock).startsWith("-1"));
        assertFalse(row("snippet", newSnippet).startsWith("-1"));
        assertEquals("310/0", row("snippet", oldSnippet));
        // The row sent as deleted is removed locally, and the server ends with two snippets.
        assertNull(row("snippet", deleted));
        assertEquals(2, server.getSet("snippet_set").size());
    }

    @Test
    public void failedOrSignedOutSyncKeepsTheMarks() throws Exception {
        // The tag is stored, given server id 50 by hand and then deleted through the adapter,
        // which leaves a row a later sync would have to report as deleted.
        TagDBModel tag = new TagDBModel("prod");
        AppServices.getInstance().getTagItemAdapter().postItem(tag);
        tag.setIdOnServer(50L);
        AppServices.getInstance().getTagItemAdapter().deleteItem(tag);

        // With the token removed, the sync finishes without any request reaching the server.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(AppPreferences.KEY_SYNC_TOKEN).commit();
        AppServices.getInstance().getSyncServiceHelper().startFullSync().get();
        assertNull(server.getLastRequest());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppPreferences.KEY_SYNC_TOKEN, "t").commit();
        // Stopping the server before the second sync makes it fail, so the tag must keep id 50 and
        // status 2 and still be listed among failed deletions.
        server.stop();
        AppServices.getInstance().getSyncServiceHelper().startFullSync().get();
        assertEquals("50/2", row("tags", tag.getIdInDatabase()));
        assertEquals(1, AppServices.getInstance().getTagDBAdapter().getItemListDeleteFailed().size());
    }
}
