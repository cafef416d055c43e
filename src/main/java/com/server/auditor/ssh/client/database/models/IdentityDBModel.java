/*
 * Holds an identity row (title, username, password, key id, visibility) read from a cursor or
 * built for saving, and turns it into an Identity by loading its key through the app's SSH key
 * adapter.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.models.Identity;

/**
 * A row of identity: a saved username, password and key (by its local id).
 */
public class IdentityDBModel extends BaseDBModel {
    private final String mTitle, mUsername, mPassword;
    private final Long mSshKeyId;
    private final boolean mVisible;

    /**
     * A new identity keeps the base defaults: no local id, server id -1, status to sync.
     */
    public IdentityDBModel(String title, String username, String password, Long sshKeyId, boolean visible) {
        mTitle = title;
        mUsername = username;
        mPassword = password;
        mSshKeyId = sshKeyId;
        mVisible = visible;
    }

    public IdentityDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mUsername = getString(cursor, "username");
        mPassword = getString(cursor, "password");
        mSshKeyId = getLong(cursor, "ssh_key_id");
        // Stored as an integer; any non-zero value reads as true.
        mVisible = getBoolean(cursor, "is_visible");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public Long getSshKeyId() {
        return mSshKeyId;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** The identity with its key read in. */
    public Identity toIdentity() {
        // The key is looked up only when an id is set, so an identity without a key needs no
        // database read.
        SshKeyDBModel key = mSshKeyId != null ? AppServices.getInstance().getSshKeyDBAdapter().getItemByLocalId(mSshKeyId) : null;
        // The local id is passed on so the Identity can be matched back to this row.
        return new Identity(mTitle, mUsername, mPassword, key, getIdInDatabase(), mVisible);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("username", mUsername);
        values.put("password", mPassword);
        values.put("ssh_key_id", mSshKeyId);
        // ContentValues stores the boolean as 1 or 0, which getBoolean reads back.
        values.put("is_visible", mVisible);
        return values;
    }
}
