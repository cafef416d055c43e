/*
 * Holds a tag row with a title, plus a selection flag that toContentValues does not write.
 * Equality and hashing go by local id and title, so tags from separate queries match in sets and
 * lists.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of tags; titles are unique. Selection is the picker's state, not stored.
 */
public class TagDBModel extends BaseDBModel {
    private String mTitle;
    private boolean mSelected;

    public TagDBModel(String title) {
        mTitle = title;
    }

    public TagDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Changing the title changes equals, so a tag should not be renamed while inside a hash set.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * The same stored tag: same local id and title.
     */
    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null title into text, so two tags with the same id and null
        // titles are equal instead of throwing.
        return o instanceof TagDBModel && ((TagDBModel) o).getIdInDatabase() == getIdInDatabase()
                && String.valueOf(mTitle).equals(String.valueOf(((TagDBModel) o).mTitle));
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, which fits equals because equal tags share an id; the cast keeps
        // the low 32 bits.
        return (int) getIdInDatabase();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        return values;
    }
}
