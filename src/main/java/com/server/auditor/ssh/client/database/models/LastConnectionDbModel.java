/*
 * Captures one connection as ContentValues when it is built, adding the host id, address, alias,
 * type name and a creation stamp, and merges them with the sync columns when written.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.utils.DateFormatter;

import java.util.Date;

/**
 * A row of last_connections: one connection made, for the history.
 */
public class LastConnectionDbModel extends BaseDBModel {
    private final ContentValues mValues = new ContentValues();

    public LastConnectionDbModel(ActiveConnection connection) {
        mValues.put("host_id", connection.getHostId());
        mValues.put("address", connection.getHost());
        mValues.put("alias", connection.getAlias());
        mValues.put("type", connection.getType().name());
        // The stamp is the time the model is made, not the time it is inserted.
        mValues.put("created_at", DateFormatter.format(new Date()));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // putAll after the base values means a duplicate key in mValues would win.
        values.putAll(mValues);
        return values;
    }
}
