/*
 * Maps a port forwarding row to the IPFRule type the SSH transport takes. Field and column names
 * differ (pf_type for the type, hostname for the host), so the cursor constructor and
 * toContentValues must use the same column names. Ports are nullable Integers and the only mutable
 * fields, so callers can set them after the rule is built.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of port_forwarding: a local, remote or dynamic rule on a host (local id), as the SSH
 * transport takes it.
 */
public class RuleDBModel extends BaseDBModel implements IPFRule {
    private final String mType, mBoundAddress, mHost, mLabel;
    /**
     * Not final: setLocalPort and setRemotePort change them.
     */
    private Integer mLocalPort, mRemotePort;
    private final Long mHostId;

    /**
     * A new rule keeps the base defaults, so it is written as to sync with no server id.
     */
    public RuleDBModel(String type, String boundAddress, Integer localPort, String host, Integer remotePort,
                       Long hostId, String label) {
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mHost = host;
        mRemotePort = remotePort;
        mHostId = hostId;
        mLabel = label;
    }

    public RuleDBModel(Cursor cursor) {
        super(cursor);
        mType = getString(cursor, "pf_type");
        mBoundAddress = getString(cursor, "bound_address");
        mHost = getString(cursor, "hostname");
        mLabel = getString(cursor, "label");
        // Ports are read as Long to keep SQL NULL as null, then narrowed: a stored 8080 becomes
        // Integer 8080, a NULL stays null.
        Long localPort = getLong(cursor, "local_port");
        Long remotePort = getLong(cursor, "remote_port");
        mLocalPort = localPort != null ? localPort.intValue() : null;
        mRemotePort = remotePort != null ? remotePort.intValue() : null;
        // The host id is nullable through the same helper.
        mHostId = getLong(cursor, "host_id");
    }

    public String getType() {
        return mType;
    }

    public String getBoundAddress() {
        return mBoundAddress;
    }

    /**
     * The host name the rule forwards to.
     */
    public String getHost() {
        return mHost;
    }

    public String getLabel() {
        return mLabel;
    }

    public Integer getLocalPort() {
        return mLocalPort;
    }

    public void setLocalPort(Integer localPort) {
        mLocalPort = localPort;
    }

    public Integer getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(Integer remotePort) {
        mRemotePort = remotePort;
    }

    /**
     * The local id of the host the rule belongs to.
     */
    public Long getHostId() {
        return mHostId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // These column names must match those read in the cursor constructor.
        values.put("pf_type", mType);
        values.put("bound_address", mBoundAddress);
        values.put("hostname", mHost);
        values.put("label", mLabel);
        values.put("local_port", mLocalPort);
        values.put("remote_port", mRemotePort);
        values.put("host_id", mHostId);
        return values;
    }
}
