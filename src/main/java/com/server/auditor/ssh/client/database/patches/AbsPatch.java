package com.server.auditor.ssh.client.database.patches;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One step of the schema's history, run once by DatabaseHelper.
 */
public abstract class AbsPatch {
    public abstract void apply(SQLiteDatabase database, Context context);
}
