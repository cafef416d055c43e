/*
 * Creates the proxy_app view, listing each proxy's type, host and port with its own server id and
 * the server id of its linked identity.
 */
package com.server.auditor.ssh.client.database.patches.views;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

public class ProxyApiViewPatch extends AbsPatch {

    @Override
    public void apply(SQLiteDatabase database, Context context) {
        // Unlike the config view, nothing is dropped first, so if proxy_app already exists its old
        // definition is kept unchanged.
        String createProxyApiView = "CREATE VIEW IF NOT EXISTS %s AS " +
                "SELECT %s.%s as %s, %s, " +
                "%s, %s, %s.%s as %s,"
                + " %s.%s as %s from %s " +
                "LEFT JOIN %s ON %s.%s = %s.%s ;";
        // The LEFT JOIN keeps proxies with no identity, giving them a NULL identity_id; the final
        // "_id" completes the join condition proxy.identity_id = identity._id.
        database.execSQL(String.format(createProxyApiView,
                /* view name                          */"proxy_app",
                /* proxy._id as _id                   */"proxy", "_id", "_id",
                /* type, host, port from proxy table  */"type", "host", "port",
                /* proxy id on server                 */"proxy", "id_on_server", "id_on_server",
                /* identity id on server              */"identity", "id_on_server", "identity_id",
                /* from                               */"proxy",

                "identity", "proxy", "identity_id", "identity",
                /* joined on identity._id             */"_id"
        ));
    }
}
