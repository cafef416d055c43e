/*
 * Maps a row of the knocking table (_id, title, expression) to an object, and back to
 * ContentValues for writes.
 */
package com.server.auditor.ssh.client.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.interfaces.ContentValuesConvertible;

/**
 * A saved port knocking sequence (a row of port_knockings): its title and its script, such as
 * "22:tcp,1000:p".
 */
public class PortKnockingItem implements ContentValuesConvertible {
    private final long mId;
    private final String mTitle, mScript;

    public PortKnockingItem(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        mScript = cursor.getString(cursor.getColumnIndexOrThrow("expression"));
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getScript() {
        return mScript;
    }

    @Override
    public boolean equals(Object o) {
        // Equal means same id and same script. String.valueOf lets a null script compare without a
        // NullPointerException.
        return o instanceof PortKnockingItem && ((PortKnockingItem) o).mId == mId
                && String.valueOf(mScript).equals(String.valueOf(((PortKnockingItem) o).mScript));
    }

    @Override
    public int hashCode() {
        // Uses only the id, which equal items always share, so it stays consistent with equals.
        return (int) mId;
    }

    @Override
    public ContentValues toContentValues() {
        // The id is not put, so the row id is never written from here.
        ContentValues values = new ContentValues();
        values.put("title", mTitle);
        values.put("expression", mScript);
        return values;
    }
}
