package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.interfaces.ContentValuesConvertible;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of one table as models. Writes through here are local only; the API
 * adapters also mark them for the next sync.
 */
public class DBAdapter<T extends ContentValuesConvertible> {

    public interface ItemFactory<T> {
        T create(Cursor cursor);
    }

    protected final SQLiteOpenHelper mHelper;
    protected final String mTable;
    private final ItemFactory<T> mFactory;

    public DBAdapter(SQLiteOpenHelper helper, String table, ItemFactory<T> factory) {
        mHelper = helper;
        mTable = table;
        mFactory = factory;
    }

    protected SQLiteDatabase getDatabase() {
        return mHelper.getWritableDatabase();
    }

    /**
     * @return the new row's local id
     * @throws android.database.SQLException when a constraint refuses the row
     */
    public long add(T item) {
        return getDatabase().insertOrThrow(mTable, null, item.toContentValues());
    }

    public int editByLocalId(long id, ContentValues values) {
        return getDatabase().update(mTable, values, "_id=?", new String[]{String.valueOf(id)});
    }

    public int deleteByLocalId(long id) {
        return getDatabase().delete(mTable, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Null when there is no such row.
     */
    public T getItemByLocalId(long id) {
        List<T> items = query("_id=?", String.valueOf(id));
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * @param where an SQL condition, or null for every row
     */
    public List<T> getItemList(String where) {
        return query(where);
    }

    public List<T> getItemListWhichNotDeleted() {
        return query("status!=?", String.valueOf(BaseDBModel.STATUS_DELETED));
    }

    /**
     * Rows deleted here whose deletion the server has not taken yet.
     */
    public List<T> getItemListDeleteFailed() {
        return query("status=?", String.valueOf(BaseDBModel.STATUS_DELETED));
    }

    protected List<T> query(String where, String... args) {
        List<T> items = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(mTable, null, where, args, null, null, "_id")) {
            while (cursor.moveToNext()) {
                items.add(mFactory.create(cursor));
            }
        }
        return items;
    }
}
