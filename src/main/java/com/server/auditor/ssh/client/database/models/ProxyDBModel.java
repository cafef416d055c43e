/*
 * Carries a proxy row between the database, parcels and the transport. A cursor or a parcel fills
 * the fields, toContentValues and writeToParcel write them out, and toJTEModel looks up the
 * identity by local id to build the transport's HostAppModel.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.app.AppServices;
import com.valmenex.terminal.transport.ssh.HostAppModel;

/**
 * A row of proxy: how an SSH config reaches its host (type, address, port, identity by local id).
 */
public class ProxyDBModel extends BaseDBModel implements Parcelable {
    /**
     * Android rebuilds parcelled proxies through this creator, which calls the Parcel constructor.
     */
    public static final Parcelable.Creator<ProxyDBModel> CREATOR = new Parcelable.Creator<ProxyDBModel>() {
        @Override
        public ProxyDBModel createFromParcel(Parcel in) {
            return new ProxyDBModel(in);
        }

        @Override
        public ProxyDBModel[] newArray(int size) {
            return new ProxyDBModel[size];
        }
    };
    private final String mType, mHost;
    private final int mPort;
    private final Long mIdentityId;

    public ProxyDBModel(Cursor cursor) {
        super(cursor);
        mType = getString(cursor, "type");
        mHost = getString(cursor, "host");
        // Port is read as a plain int.
        mPort = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
        mIdentityId = getLong(cursor, "identity_id");
    }

    /**
     * The read order must match writeToParcel exactly: base fields, then type, host, port and
     * identity id.
     */
    protected ProxyDBModel(Parcel in) {
        super(in);
        mType = in.readString();
        mHost = in.readString();
        mPort = in.readInt();
        // readValue pairs with writeValue, which can carry a null id where writeLong could not.
        mIdentityId = (Long) in.readValue(Long.class.getClassLoader());
    }

    /**
     * The proxy as the transport takes it, with the username and password of its identity.
     */
    public HostAppModel toJTEModel() {
        // One database read per call; with no identity id, none.
        IdentityDBModel identity = mIdentityId != null
                ? AppServices.getInstance().getIdentityDBAdapter().getItemByLocalId(mIdentityId) : null;
        // Without an identity, username and password go in as null; the last four arguments are
        // always null.
        return new HostAppModel(mType, mHost, mPort, identity != null ? identity.getUsername() : null,
                identity != null ? identity.getPassword() : null, null, null, null, null);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("type", mType);
        values.put("host", mHost);
        values.put("port", mPort);
        values.put("identity_id", mIdentityId);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeBase(dest);
        dest.writeString(mType);
        dest.writeString(mHost);
        dest.writeInt(mPort);
        // writeValue keeps a null identity id null across the parcel.
        dest.writeValue(mIdentityId);
    }
}
