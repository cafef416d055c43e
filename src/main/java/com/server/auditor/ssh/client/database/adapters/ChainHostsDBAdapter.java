package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * chain_hosts: per SSH config, the jump hosts as a comma-separated list of host ids.
 */
public class ChainHostsDBAdapter {
    private final SQLiteOpenHelper mHelper;
    private final HostsDBAdapter mHostsDBAdapter;

    public ChainHostsDBAdapter(SQLiteOpenHelper helper, HostsDBAdapter hostsDBAdapter) {
        mHelper = helper;
        mHostsDBAdapter = hostsDBAdapter;
    }

    /**
     * Sets the jump hosts of an SSH config, first hop first (marked for the next sync); an empty
     * list leaves the config without a chain.
     */
    public void saveChain(long configId, List<Host> hosts) {
        StringBuilder chain = new StringBuilder();
        for (Host host : hosts) {
            chain.append(chain.length() > 0 ? "," : "").append(host.getHostId());
        }
        ContentValues values = new ContentValues();
        values.put("ssh_config_id", configId);
        values.put("host_chain", chain.toString());
        values.put("status", BaseDBModel.STATUS_TO_SYNC);
        if (mHelper.getWritableDatabase().update("chain_hosts", values, "ssh_config_id=?",
                new String[]{String.valueOf(configId)}) == 0) {
            mHelper.getWritableDatabase().insert("chain_hosts", null, values);
        }
    }

    /**
     * The jump hosts of an SSH config in order, hosts since deleted left out; null when the config
     * has no chain.
     */
    public ChainingHost getChainHostAppModelByConfigId(Long configId) {
        if (configId == null) {
            return null;
        }
        String chain;
        try (Cursor cursor = mHelper.getReadableDatabase().query("chain_hosts", new String[]{"host_chain"},
                "ssh_config_id=? and status!=?",
                new String[]{String.valueOf(configId), String.valueOf(BaseDBModel.STATUS_DELETED)}, null, null, null)) {
            if (!cursor.moveToFirst() || TextUtils.isEmpty(chain = cursor.getString(0))) {
                return null;
            }
        }
        List<Host> hosts = new ArrayList<>();
        for (String id : chain.split(",")) {
            Host host = mHostsDBAdapter.getApplicationModel(Long.valueOf(id.trim()));
            if (host != null) {
                hosts.add(host);
            }
        }
        return new ChainingHost(hosts);
    }
}
