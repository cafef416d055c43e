/*
 * Maps a host row to fields and back, with the sync columns handled by BaseDBModel first in both
 * directions. The cursor constructor reads every column by name, and toContentValues writes the
 * same names, so the two must change together. The OS model is stored as its enum constant name
 * and turned back into the enum on read. Setters let screens and connection code update address,
 * alias, SSH config, OS model, dates and the use counter before the row is written.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.icons.HostIconFactory;

/**
 * A row of hosts. A host opens SSH and/or telnet through its configs, or a local shell.
 */
public class HostDBModel extends BaseDBModel {
    private String mAddress, mAlias;
    private Long mGroupId, mSshConfigId, mTelnetConfigId, mLocalConfigId;
    private HostIconFactory.OsModel mOsModelType;
    private String mRecentConnectionDate, mInteractionDate;
    private int mUseCounter;

    /**
     * A new host, not yet stored.
     */
    public HostDBModel() {
    }

    /**
     * Each column must be in the cursor, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public HostDBModel(Cursor cursor) {
        super(cursor);
        mAddress = getString(cursor, "address");
        mAlias = getString(cursor, "alias");
        // Group and config ids use the null-aware helper, so a host without a group or a config
        // gets null instead of 0.
        mGroupId = getLong(cursor, "group_id");
        mSshConfigId = getLong(cursor, "ssh_config_id");
        mTelnetConfigId = getLong(cursor, "telnet_config_id");
        mLocalConfigId = getLong(cursor, "local_config_id");
        String os = getString(cursor, "os_model_type");
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, so
        // renaming an OsModel constant breaks reading old rows.
        mOsModelType = os != null ? HostIconFactory.OsModel.valueOf(os) : null;
        mRecentConnectionDate = getString(cursor, "recent_connection_date");
        mInteractionDate = getString(cursor, "interaction_date");
        // The counter is read as a plain int, not through the null-aware helper.
        mUseCounter = cursor.getInt(cursor.getColumnIndexOrThrow("use_counter"));
    }

    public String getAddress() {
        return mAddress;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public Long getLocalConfigId() {
        return mLocalConfigId;
    }

    public HostIconFactory.OsModel getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(HostIconFactory.OsModel osModelType) {
        mOsModelType = osModelType;
    }

    public void setRecentConnectionDate(String recentConnectionDate) {
        mRecentConnectionDate = recentConnectionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }

    public int getUseCounter() {
        return mUseCounter;
    }

    public void setUseCounter(int useCounter) {
        mUseCounter = useCounter;
    }

    @Override
    public ContentValues toContentValues() {
        // The base values come first, and the host columns are added to them.
        ContentValues values = super.toContentValues();
        values.put("address", mAddress);
        values.put("alias", mAlias);
        values.put("group_id", mGroupId);
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        values.put("local_config_id", mLocalConfigId);
        // Writes name() so that valueOf in the cursor constructor can read it back; a null model
        // stays NULL.
        values.put("os_model_type", mOsModelType != null ? mOsModelType.name() : null);
        values.put("recent_connection_date", mRecentConnectionDate);
        values.put("interaction_date", mInteractionDate);
        values.put("use_counter", mUseCounter);
        return values;
    }
}
