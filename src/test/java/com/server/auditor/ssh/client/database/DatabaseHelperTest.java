/*
 * Robolectric tests of the SQLite helper. They cover what first use creates (schema version,
 * column defaults, the default local terminal row, and the API views that swap local ids for
 * server ids), then patch SQL under a locale with other digits, and then two patches applied
 * directly. Each test reads row counts and first rows as if its database were new. Rows are
 * inserted through one generic helper.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.patches.tables.DefaultLocalConnection;
import com.server.auditor.ssh.client.database.patches.tables.RemoteRulesPortMixPatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, so restoreLocale can undo the Arabic default set
     * by one test before later tests run in the same JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * getWritableDatabase creates the schema and runs the patches when the database is missing.
     */
    private SQLiteDatabase database() {
        return new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Takes column/value pairs, with every value stored through String.valueOf; an odd count
     * throws ArrayIndexOutOfBoundsException. insertOrThrow fails the test on any constraint or
     * schema error.
     */
    private static long insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insertOrThrow(table, null, values);
    }

    @Test
    public void firstUseCreatesTheSchemaAndAppliesAllPatches() {
        // First use through the app's services creates the database.
        assertTrue(AppServices.getInstance().getHostsDBAdapter().getItemList(null).isEmpty());
        SQLiteDatabase db = database();
        // The version the helper reaches after creating the schema and applying every patch.
        assertEquals(8, db.getVersion());

        long hostId = insert(db, "hosts", "address", "example.com");
        try (Cursor c = db.query("hosts", new String[]{"backspace_type"}, null, null, null, null, null)) {
            c.moveToFirst();
            // A host inserted without backspace_type gets 0 from the column default.
            assertEquals(0, c.getInt(0));
        }
        // The insert must succeed, which proves port_knockings exists with the columns named here.
        insert(db, "port_knockings", "title", "knock", "expression", "22:tcp", "host_id", hostId);

        // The default local terminal, with the system shell.
        try (Cursor c = db.query("local_config", new String[]{"local_shell_path"}, null, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("/system/bin/sh", c.getString(0));
        }

        // The API views give the server ids of what a config or proxy points at.
        long identityId = insert(db, "identity", "username", "root", "id_on_server", 55);
        long proxyId = insert(db, "proxy", "type", "socks", "host", "proxy.example.com", "port", 1080,
                "identity_id", identityId, "id_on_server", 66);
        // The config points at local identity and proxy ids; the view below must turn them into
        // server ids.
        insert(db, "ssh_config", "port", 2222, "identity_id", identityId, "proxy_id", proxyId, "id_on_server", 77);
        try (Cursor c = db.rawQuery("SELECT port, is_use_agent_forwarding, identity_id, proxy_id,"
                + " start_up_snippet_id, id_on_server FROM config_api", null)) {
            c.moveToFirst();
            // Identity 55 and proxy 66 are server ids, not local ones; agent forwarding reads 1 by
            // default. The unset snippet reads 0 through getInt, so the next line checks that it
            // is really NULL.
            assertEquals(Arrays.asList(2222, 1, 55, 66, 0, 77), Arrays.asList(c.getInt(0), c.getInt(1),
                    c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5)));
            assertTrue(c.isNull(4));
        }
        try (Cursor c = db.rawQuery("SELECT _id, type, host, port, id_on_server, identity_id FROM proxy_app", null)) {
            c.moveToFirst();
            // proxy_app exposes the identity's server id, 55, as identity_id.
            assertEquals("socks:proxy.example.com:1080:66:55", c.getString(1) + ":" + c.getString(2) + ":"
                    + c.getInt(3) + ":" + c.getInt(4) + ":" + c.getInt(5));
        }
    }

    @Test
    public void patchesApplyUnderLocalesWithOtherDigitsAndTakeTheShellSetting() {
        // A default locale whose number formatting uses other digits; patch SQL built with
        // locale-dependent formatting would store non-ASCII digits.
        Locale.setDefault(new Locale("ar"));
        // commit() writes synchronously, so the setting exists before the default local row is
        // created from it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bash_bin", "/data/bin/bash").commit();
        SQLiteDatabase db = database();
        try (Cursor c = db.query("local_config", new String[]{"local_shell_path"}, null, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("/data/bin/bash", c.getString(0));
        }
        insert(db, "hosts", "address", "example.com");
        try (Cursor c = db.query("hosts", new String[]{"backspace_type"}, null, null, null, null, null)) {
            c.moveToFirst();
            // Read as a string to check the stored default is the ASCII digit.
            assertEquals("0", c.getString(0));
        }
    }

    @Test
    public void defaultLocalConfigPatchAddsOneRowOnlyWhereNoneIs() {
        SQLiteDatabase db = database();
        // An upgrade that finds the default row keeps it alone.
        new DefaultLocalConnection().apply(db, context);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "local_config"));
        // One with saved hosts and no local_config row gets the default row.
        db.delete("local_config", null, null);
        insert(db, "hosts", "address", "example.com");
        new DefaultLocalConnection().apply(db, context);
        // With the row deleted and a saved host present, the patch adds exactly one row.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "local_config"));
    }

    @Test
    public void remoteRulesPortPatchSwapsOnlyRemoteRules() {
        SQLiteDatabase db = database();
        insert(db, "port_forwarding", "pf_type", "Remote Rule", "local_port", 22, "remote_port", 8080);
        insert(db, "port_forwarding", "pf_type", "Local Rule", "local_port", 22, "remote_port", 8080);

        new RemoteRulesPortMixPatch().apply(db, context);

        List<String> ports = new java.util.ArrayList<>();
        try (Cursor c = db.query("port_forwarding", new String[]{"local_port", "remote_port"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                ports.add(c.getInt(0) + ">" + c.getInt(1));
            }
        }
        // Ordered by _id: the Remote Rule row's ports are swapped to 8080>22, and the Local Rule
        // row stays 22>8080.
        assertEquals(Arrays.asList("8080>22", "22>8080"), ports);
    }
}
