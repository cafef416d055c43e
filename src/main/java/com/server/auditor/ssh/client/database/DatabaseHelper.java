/*
 * Creates and upgrades the SQLite database from a base schema plus an ordered list of patches,
 * with the schema version derived from the patch count. A fresh install runs every schema
 * statement and then all patches through onUpgrade. It therefore ends in the same state as an old
 * install that upgraded step by step. Each patch receives the database and the context given to
 * the constructor.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.patches.AbsPatch;
import com.server.auditor.ssh.client.database.patches.AgentForwardingPatch;
import com.server.auditor.ssh.client.database.patches.BackspaceHostPatch;
import com.server.auditor.ssh.client.database.patches.tables.DefaultLocalConnection;
import com.server.auditor.ssh.client.database.patches.tables.PortKnockingHostField;
import com.server.auditor.ssh.client.database.patches.tables.RemoteRulesPortMixPatch;
import com.server.auditor.ssh.client.database.patches.views.ConfigApiViewPatch;
import com.server.auditor.ssh.client.database.patches.views.ProxyApiViewPatch;

/**
 * The app's database: the first schema, then the patches in order. Version 1 is the first
 * schema; version n + 1 has the first n patches applied, so an upgrade runs the ones it lacks.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "ssh_client.db";

    /**
     * Oldest first. AgentForwardingPatch adds the column that ConfigApiViewPatch selects.
     */
    private static final AbsPatch[] PATCHES = {
            new AgentForwardingPatch(),
            new BackspaceHostPatch(),
            new PortKnockingHostField(),
            new RemoteRulesPortMixPatch(),
            new DefaultLocalConnection(),
            new ConfigApiViewPatch(),
            new ProxyApiViewPatch(),
    };

    /** A synced row: its server id (-1 until synced), sync status and server update time. */
    private static final String SYNC = ", id_on_server INTEGER NOT NULL DEFAULT -1,"
            + " status INTEGER NOT NULL DEFAULT 1, updated_at DATETIME)";
    /**
     * Opens the column list with the autoincrement local id; SYNC closes it, so every table built
     * from ID and SYNC has the same id and sync columns.
     */
    private static final String ID = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Run in order by onCreate. The local_config statement closes its own parenthesis, so that
     * table has neither the sync columns nor a server id.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE hosts" + ID + "address TEXT, alias TEXT, group_id INTEGER,"
                    + " ssh_config_id INTEGER, telnet_config_id INTEGER, local_config_id INTEGER,"
                    + " os_model_type TEXT, recent_connection_date TEXT, interaction_date TEXT,"
                    + " use_counter INTEGER NOT NULL DEFAULT 0" + SYNC,
            "CREATE TABLE groups" + ID + "title TEXT, ssh_config_id INTEGER" + SYNC,
            "CREATE TABLE ssh_config" + ID + "port INTEGER, font_size INTEGER,"
                    + " strict_check_host_key BOOLEAN DEFAULT 0, use_ssh_key BOOLEAN DEFAULT 0,"
                    + " is_forward_port BOOLEAN DEFAULT 0, is_use_mosh BOOLEAN DEFAULT 0,"
                    + " mosh_server_command TEXT, is_cursor_blink BOOLEAN DEFAULT 1, timeout INTEGER,"
                    + " keep_alive_packages INTEGER, color_schema TEXT, charset TEXT, env_variables TEXT,"
                    + " identity_id INTEGER, start_up_snippet_id INTEGER, proxy_id INTEGER" + SYNC,
            "CREATE TABLE telnet_config" + ID + "port INTEGER, color_schema TEXT, charset TEXT,"
                    + " identity_id INTEGER" + SYNC,
            "CREATE TABLE identity" + ID + "title TEXT, username TEXT, password TEXT,"
                    + " ssh_key_id INTEGER, is_visible BOOLEAN DEFAULT 0" + SYNC,
            "CREATE TABLE ssh_key" + ID + "label TEXT NOT NULL, passphrase TEXT, private_key TEXT,"
                    + " public_key TEXT, created_at TEXT" + SYNC,
            "CREATE TABLE proxy" + ID + "type TEXT, host TEXT, port INTEGER, identity_id INTEGER" + SYNC,
            "CREATE TABLE snippet" + ID + "title TEXT, expression TEXT NOT NULL,"
                    + " close_after_run BOOLEAN DEFAULT 0" + SYNC,
            "CREATE TABLE snippet_host" + ID + "snippet_id INTEGER NOT NULL, host_id INTEGER NOT NULL" + SYNC,
            "CREATE TABLE tags" + ID + "title TEXT NOT NULL UNIQUE" + SYNC,
            "CREATE TABLE tag_host" + ID + "tag_id INTEGER NOT NULL, host_id INTEGER NOT NULL" + SYNC,
            "CREATE TABLE port_forwarding" + ID + "pf_type TEXT NOT NULL, bound_address TEXT,"
                    + " local_port INTEGER, hostname TEXT, remote_port INTEGER, host_id INTEGER, label TEXT" + SYNC,
            "CREATE TABLE port_knockings" + ID + "title TEXT NOT NULL, expression TEXT NOT NULL" + SYNC,
            "CREATE TABLE chain_hosts" + ID + "ssh_config_id INTEGER NOT NULL, host_chain TEXT" + SYNC,
            "CREATE TABLE last_connections" + ID + "host_id INTEGER, address TEXT, alias TEXT,"
                    + " type TEXT, created_at TEXT" + SYNC,
            "CREATE TABLE local_config" + ID + "font_size INTEGER, color_schema TEXT, charset TEXT,"
                    + " start_up_snippet_id INTEGER, local_shell_path TEXT, local_shell_argc TEXT)",
    };

    private final Context mContext;

    public DatabaseHelper(Context context) {
        // The version is PATCHES.length + 1, now 8; appending a patch raises it, which makes
        // SQLiteOpenHelper call onUpgrade on existing databases. Patches must only be appended,
        // since an installed version counts how many were applied from the front.
        super(context, DATABASE_NAME, null, PATCHES.length + 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        // SCHEMA is the version-1 shape, so without this a new database would lack every patch's
        // changes.
        onUpgrade(db, 1, PATCHES.length + 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version v has patches 0 to v-2 applied, so this runs indexes oldVersion-1 to
        // newVersion-2. For example, going from 3 to 8 applies indexes 2 to 6,
        // PortKnockingHostField through ProxyApiViewPatch, once each in list order.
        for (int i = oldVersion - 1; i < newVersion - 1; i++) {
            PATCHES[i].apply(db, mContext);
        }
    }
}
