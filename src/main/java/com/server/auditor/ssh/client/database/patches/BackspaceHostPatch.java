/*
 * Adds an INTEGER backspace_type column to the hosts table in one ALTER TABLE, defaulting to
 * BackspaceMode.DefaultMode's value.
 */
package com.server.auditor.ssh.client.database.patches;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.utils.BackspaceMode;

import java.util.Locale;

public class BackspaceHostPatch extends AbsPatch {
  @Override
  public void apply(SQLiteDatabase database, Context context) {
    // Locale.US keeps the %d default written with ASCII digits whatever the device locale is.
    database.execSQL(
        String.format(
            Locale.US,
            "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d",
            "hosts",
            "backspace_type",
            BackspaceMode.DefaultMode.value));
  }
}
