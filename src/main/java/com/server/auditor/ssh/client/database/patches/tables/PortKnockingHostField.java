/*
 * Recreates the port_knockings table: any existing table and its rows are dropped, then it is
 * created again with title, expression, host_id, id_on_server, status and updated_at columns.
 */
package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

import java.util.Locale;

public class PortKnockingHostField extends AbsPatch {

  @Override
  public void apply(SQLiteDatabase database, Context context) {
    // IF EXISTS stops the drop from failing where the table was never created.
    database.execSQL(
        String.format(
            Locale.getDefault(), "DROP TABLE IF EXISTS %s", "port_knockings"));
    // The placeholders give id_on_server a default of -1 and status a default of 1.
    database.execSQL(
        String.format(
            "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL,  %s INTEGER DEFAULT NULL,  %s INTEGER NOT NULL DEFAULT %s, %s INTEGER NOT NULL DEFAULT %s, %s DATETIME);",
            "port_knockings",
            "_id",
            "title",
            "expression",
            "host_id",
            "id_on_server",
            -1,
            "status",
            1,
            "updated_at"));
  }
}
