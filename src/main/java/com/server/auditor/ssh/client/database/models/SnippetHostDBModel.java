/*
 * Reads a link between a snippet and a host by their local ids and writes it back with the sync
 * columns.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of snippet_host: a host a snippet was last run on (local ids).
 */
public class SnippetHostDBModel extends BaseDBModel {
    private final long mSnippetId, mHostId;

    public SnippetHostDBModel(Cursor cursor) {
        super(cursor);
        // Read with cursor.getLong directly rather than the null-aware helper, so both fields are
        // primitives.
        mSnippetId = cursor.getLong(cursor.getColumnIndexOrThrow("snippet_id"));
        mHostId = cursor.getLong(cursor.getColumnIndexOrThrow("host_id"));
    }

    public long getHostId() {
        return mHostId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("snippet_id", mSnippetId);
        values.put("host_id", mHostId);
        return values;
    }
}
