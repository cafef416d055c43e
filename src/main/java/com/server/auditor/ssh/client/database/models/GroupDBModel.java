/*
 * Reads a group row from a cursor, with the sync columns taken by BaseDBModel, and writes the
 * title and SSH config id back as ContentValues.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of groups: hosts of a group fall back to the group's SSH config.
 */
public class GroupDBModel extends BaseDBModel {
    private final String mTitle;
    private final Long mSshConfigId;

    public GroupDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        // The null-aware helper keeps a group with no SSH config as null rather than id 0.
        mSshConfigId = getLong(cursor, "ssh_config_id");
    }

    public String getTitle() {
        return mTitle;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    @Override
    public ContentValues toContentValues() {
        // Starting from the base values keeps the sync columns in every write.
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("ssh_config_id", mSshConfigId);
        return values;
    }
}
