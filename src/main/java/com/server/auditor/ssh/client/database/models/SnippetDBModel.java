/*
 * Reads a snippet row (title, script, close-after-run flag) and turns it into a SnippetItem keyed
 * by its local id, or back into ContentValues.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * A row of snippet: a titled script.
 */
public class SnippetDBModel extends BaseDBModel {
    private final String mTitle, mExpression;
    /**
     * Filled only by the cursor constructor from a primitive boolean, so it is never null.
     */
    private final Boolean mCloseAfterRun;

    public SnippetDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mExpression = getString(cursor, "expression");
        // Any non-zero value reads as true.
        mCloseAfterRun = getBoolean(cursor, "close_after_run");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }

    public Boolean getCloseAfterRunDefault() {
        return mCloseAfterRun;
    }

    public SnippetItem toSnippetItem() {
        // The local id becomes the item's id, so an item can be traced back to this row.
        return new SnippetItem(getIdInDatabase(), mTitle, mExpression, mCloseAfterRun);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("expression", mExpression);
        values.put("close_after_run", mCloseAfterRun);
        return values;
    }
}
