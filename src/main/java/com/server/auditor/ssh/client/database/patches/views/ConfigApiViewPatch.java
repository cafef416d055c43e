/*
 * Rebuilds the config_api view, which flattens each ssh_config row together with the server-side
 * ids of its linked identity, start-up snippet and proxy. The old view is dropped first, then
 * recreated from a format template whose placeholders are filled strictly in positional order.
 */
package com.server.auditor.ssh.client.database.patches.views;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

public class ConfigApiViewPatch extends AbsPatch {

    @Override
    public void apply(SQLiteDatabase database, Context context) {
        // Dropping first is needed because the CREATE VIEW IF NOT EXISTS below would otherwise
        // leave an older definition of the view in place.
        database.execSQL(String.format("DROP VIEW IF EXISTS %s;", "config_api"));

        // The thirteen bare column names are unqualified, so each must exist in only one of the
        // four joined tables, or SQLite rejects the view as ambiguous; port and id_on_server are
        // qualified so their values come from ssh_config rather than a joined table.
        String createApiView = "CREATE VIEW IF NOT EXISTS %s " +
                "AS " +
                "SELECT %s.%s as %s, " +
                "%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, " +
                "%s," +
                "%s," +
                "%s.%s as %s, " +
                "%s.%s as %s, " +
                "%s.%s as %s, " +
                "%s.%s as %s, " +
                "%s.%s as %s" +
                " from %s " +
                "LEFT JOIN %s ON %s.%s = %s.%s " +
                "LEFT JOIN %s ON %s.%s = %s.%s " +
                "LEFT JOIN %s ON %s.%s = %s.%s;";

        // Arguments must match the placeholders one for one and in order: a missing value makes
        // String.format throw, and a shifted one puts a name in the wrong clause. The LEFT JOINs
        // keep configs that have no identity, snippet or proxy, giving them NULL identity_id,
        // start_up_snippet_id or proxy_id.
        database.execSQL(String.format(createApiView,
                /* view name                  */ "config_api",
                /* ssh_config._id as _id      */ "ssh_config", "_id", "_id",
                /* plain config columns       */ "font_size",
                "strict_check_host_key",
                "use_ssh_key",
                "is_forward_port",
                "is_use_mosh",
                "mosh_server_command",
                "is_cursor_blink",
                "timeout",
                "keep_alive_packages",
                "color_schema",
                "charset",
                "env_variables",
                "is_use_agent_forwarding",
                /* ssh_config.port            */ "ssh_config", "port", "port",
                /* ssh_config id on server    */ "ssh_config", "id_on_server", "id_on_server",
                /* identity id on server      */ "identity", "id_on_server", "identity_id",
                /* snippet id on server       */ "snippet", "id_on_server", "start_up_snippet_id",
                /* proxy id on server         */ "proxy", "id_on_server", "proxy_id",
                /* from                       */ "ssh_config",

                /* identity join */   "identity", "ssh_config", "identity_id", "identity", "_id",
                /* snippet join  */   "snippet", "ssh_config", "start_up_snippet_id", "snippet", "_id",
                /* proxy join    */   "proxy", "ssh_config", "proxy_id", "proxy", "_id"

        ));
    }

}
