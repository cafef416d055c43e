/*
 * Holds one row of local terminal settings (font size, color scheme, charset, startup snippet id,
 * shell path and shell arguments) and converts it between an Android Cursor and ContentValues. The
 * cursor constructor reads each setting only when its column is not null, so null columns leave
 * the matching fields null. The field constructor leaves the id at 0 until setId is called.
 * toContentValues writes every setting but not the id.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.interfaces.ContentValuesConvertible;

public class LocalConfigDBModel implements ContentValuesConvertible {

    private long mId;

    private Integer mFontSize;

    private String mColorScheme;

    private String mCharset;

    private Long mStartupSnippetId = null;

    private String mLocalShellPath;

    /**
     * Kept as an array in memory, but held in the database as one string.
     */
    private String[] mLocalShellArgc;

    public LocalConfigDBModel(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        if (!cursor.isNull(cursor.getColumnIndex("font_size"))) {
            mFontSize = cursor.getInt(cursor.getColumnIndex("font_size"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("color_schema"))) {
            mColorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("charset"))) {
            mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("start_up_snippet_id"))) {
            mStartupSnippetId = cursor.getLong(cursor.getColumnIndex("start_up_snippet_id"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("local_shell_path"))) {
            mLocalShellPath = cursor.getString(cursor.getColumnIndex("local_shell_path"));
        }
        // Columns are looked up by name, so the cursor must carry all of these columns, including
        // _id.
        if (!cursor.isNull(cursor.getColumnIndex("local_shell_argc"))) {
            String args = cursor.getString(cursor.getColumnIndex("local_shell_argc"));
            // An empty string leaves the array null rather than a one-element array holding "".
            // For example, "-l -i" becomes ["-l", "-i"].
            if (!TextUtils.isEmpty(args)) {
                mLocalShellArgc = args.split(" ");
            }
        }
    }

    /**
     * The id is not taken here and keeps its default of 0.
     */
    public LocalConfigDBModel(Integer fontSize,
                              String colorSchema,
                              String charset,
                              Long startUpSnippetId,
                              String localShellPath,
                              String[] localShellArgc) {
        mFontSize = fontSize;
        mColorScheme = colorSchema;
        mCharset = charset;
        mStartupSnippetId = startUpSnippetId;
        mLocalShellPath = localShellPath;
        mLocalShellArgc = localShellArgc;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        mStartupSnippetId = startupSnippetId;
    }

    public String getLocalShellPath() {
        return mLocalShellPath;
    }

    public void setLocalShellPath(String localShellPath) {
        mLocalShellPath = localShellPath;
    }

    public String[] getLocalShellArgc() {
        return mLocalShellArgc;
    }

    public void setLocalShellArgc(String[] localShellArgc) {
        mLocalShellArgc = localShellArgc;
    }

    @Override
    public ContentValues toContentValues() {
        // mId is not written, so the row id is never part of these values.
        ContentValues values = new ContentValues();
        // ContentValues stores a null as SQL NULL, so a null setting clears its column.
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("start_up_snippet_id", mStartupSnippetId);
        values.put("local_shell_path", mLocalShellPath);
        // A null array leaves the column out entirely, unlike the other null fields, so an update
        // through these values leaves the stored arguments as they were.
        if (mLocalShellArgc != null) {
            // Stored space-separated so the cursor constructor can split it back
            values.put("local_shell_argc",
                    TextUtils.join(" ", mLocalShellArgc));
        }
        return values;
    }
}
