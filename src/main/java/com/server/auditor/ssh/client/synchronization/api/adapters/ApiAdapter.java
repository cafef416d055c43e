package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DBAdapter;
import com.server.auditor.ssh.client.database.models.BaseDBModel;

/**
 * The screens' writes: each is stored at once and marked for the next sync, which sends it.
 */
public class ApiAdapter<T extends BaseDBModel> {
    protected final DBAdapter<T> mDbAdapter;

    public ApiAdapter(DBAdapter<T> dbAdapter) {
        mDbAdapter = dbAdapter;
    }

    /**
     * Stores a new item and gives it its local id.
     */
    public void postItem(T item) {
        item.setStatus(BaseDBModel.STATUS_TO_SYNC);
        item.setIdInDatabase(mDbAdapter.add(item));
    }

    public void putItem(T item) {
        item.setStatus(BaseDBModel.STATUS_TO_SYNC);
        mDbAdapter.editByLocalId(item.getIdInDatabase(), item.toContentValues());
    }

    /**
     * An item the server never had goes at once; otherwise it stays, marked, until the sync has
     * deleted it there.
     */
    public void deleteItem(T item) {
        if (item.getIdOnServer() == null || item.getIdOnServer() == -1) {
            mDbAdapter.deleteByLocalId(item.getIdInDatabase());
        } else {
            item.setStatus(BaseDBModel.STATUS_DELETED);
            mDbAdapter.editByLocalId(item.getIdInDatabase(), item.toContentValues());
        }
    }
}
