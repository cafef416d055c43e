/*
 * Links a tag to a host by local ids, built new or read from a cursor, and written back with the
 * sync columns.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of tag_host: a tag put on a host (local ids).
 */
public class TagHostDBModel extends BaseDBModel {
    private final long mTagId, mHostId;

    /**
     * A new link keeps the base defaults: no local id, server id -1, to sync.
     */
    public TagHostDBModel(long tagId, long hostId) {
        mTagId = tagId;
        mHostId = hostId;
    }

    public TagHostDBModel(Cursor cursor) {
        super(cursor);
        mTagId = cursor.getLong(cursor.getColumnIndexOrThrow("tag_id"));
        // Read as plain longs, not through the null-aware helper.
        mHostId = cursor.getLong(cursor.getColumnIndexOrThrow("host_id"));
    }

    public long getTagId() {
        return mTagId;
    }

    public long getHostId() {
        return mHostId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // Written under the same column names the cursor constructor reads.
        values.put("tag_id", mTagId);
        values.put("host_id", mHostId);
        return values;
    }
}
