package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.server.auditor.ssh.client.interfaces.ContentValuesConvertible;

/**
 * A row of a synced table: its local id, its id on the sync server (-1 until synced), its sync
 * status and the server's update time.
 */
public abstract class BaseDBModel implements ContentValuesConvertible {
    /** Changed here (new or edited): sent at the next sync. */
    public static final int STATUS_TO_SYNC = 1;
    /** Deleted here: its server copy is deleted at the next sync, then the row. */
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_SYNCED = 0;

    private long mIdInDatabase;
    private Long mIdOnServer = -1L;
    private int mStatus = STATUS_TO_SYNC;
    private String mUpdatedAt;

    protected BaseDBModel() {
    }

    protected BaseDBModel(Cursor cursor) {
        mIdInDatabase = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mIdOnServer = cursor.getLong(cursor.getColumnIndexOrThrow("id_on_server"));
        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        mUpdatedAt = getString(cursor, "updated_at");
    }

    protected BaseDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readLong();
        mStatus = in.readInt();
        mUpdatedAt = in.readString();
    }

    protected void writeBase(Parcel dest) {
        dest.writeLong(mIdInDatabase);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAt);
    }

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Null for SQL NULL, where getLong would give 0.
     */
    protected static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }

    /**
     * The sync columns; subclasses add their own. The local id is the database's.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id_on_server", mIdOnServer);
        values.put("status", mStatus);
        values.put("updated_at", mUpdatedAt);
        return values;
    }

    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    public void setIdInDatabase(long idInDatabase) {
        mIdInDatabase = idInDatabase;
    }

    public Long getIdOnServer() {
        return mIdOnServer;
    }

    public void setIdOnServer(Long idOnServer) {
        mIdOnServer = idOnServer;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getUpdatedAtTime() {
        return mUpdatedAt;
    }

    public void setUpdatedAtTime(String updatedAt) {
        mUpdatedAt = updatedAt;
    }
}
