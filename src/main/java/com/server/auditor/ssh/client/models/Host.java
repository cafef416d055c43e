/*
 * Adds a group and an OS icon type to a Connection. The full constructor sets both the id and the
 * host id to the saved id; the address-only one makes a local host with id -1 and no host id.
 * Copying from another Connection keeps group and OS type only when the source is a Host.
 * Parcelling adds just the OS type, so a parcelled or cloned Host comes back with a null group.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A saved host (see HostsDBAdapter.getApplicationModel) or a fixed one such as the device itself.
 * The group is not parcelled.
 */
public class Host extends Connection {
    public static final Parcelable.Creator<Host> CREATOR = new Parcelable.Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };
    private GroupDBModel mGroup;
    private HostIconFactory.OsModel mOsModelType;

    public Host(String host, String alias, LocalProperties localProperties) {
        // Id -1 and a null host id: no saved host backs it.
        super(-1, null, host, alias, null, null, localProperties);
    }

    public Host(long id, String host, String alias, SshProperties ssh, TelnetProperties telnet,
                LocalProperties local, GroupDBModel group, HostIconFactory.OsModel osModelType) {
        // The saved id serves as both the connection id and the host id.
        super(id, id, host, alias, ssh, telnet, local);
        mGroup = group;
        mOsModelType = osModelType;
    }

    protected Host(Connection other) {
        super(other);
        // A plain Connection has neither field, so both stay null.
        if (other instanceof Host) {
            mGroup = ((Host) other).mGroup;
            mOsModelType = ((Host) other).mOsModelType;
        }
    }

    protected Host(Parcel in) {
        super(in);
        String os = in.readString();
        // Stored as the enum name; null means no OS type was set.
        mOsModelType = os != null ? HostIconFactory.OsModel.valueOf(os) : null;
    }

    public GroupDBModel getGroup() {
        return mGroup;
    }

    public HostIconFactory.OsModel getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(HostIconFactory.OsModel osModelType) {
        mOsModelType = osModelType;
    }

    /**
     * The alias, else the address.
     */
    public String getHeaderText() {
        return TextUtils.isEmpty(mAlias) ? mHost : mAlias;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mOsModelType != null ? mOsModelType.name() : null);
    }
}
