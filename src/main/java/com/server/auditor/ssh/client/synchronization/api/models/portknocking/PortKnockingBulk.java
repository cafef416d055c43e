/*
 * Builds the port-knocking item for a bulk sync request: the expression and title from
 * PortKnocking, plus a host reference and an update time. The constructor looks the host up by its
 * local id and stores either its server id as a Long or the "host_set/<id>" string, so Gson writes
 * a number or a string under "host". Because mHost is an Object, the parcel code first writes a
 * tag and then the value. The Parcel constructor reads that tag to decide what, if anything,
 * follows.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class PortKnockingBulk extends PortKnocking implements Parcelable {

    /**
     * Holds null, the host's Long server id, or the "host_set/<local id>" string when the host
     * isn't on the server yet.
     */
    @Expose
    @SerializedName("host")
    private Object mHost;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    /**
     * mHost and mUpdatedAt stay null here.
     */
    public PortKnockingBulk() {
    }

    protected PortKnockingBulk(Parcel in) {
        super(in);
        // A tag of 0 means no value follows and 1 means a long follows; any other tag is read as a
        // string.
        int hostType = in.readInt();
        if (hostType == 0) {
            mHost = null;
        } else if (hostType == 1) {
            mHost = in.readLong();
        } else {
            mHost = in.readString();
        }
        mUpdatedAt = in.readString();
    }

    /**
     * hostId is the host's local id. For example, id 7 of a host not synced yet gives
     * "host_set/7".
     */
    public PortKnockingBulk(String expression, String title, Long hostId, String updatedAt) {
        super(expression, title);
        // With a null hostId this null value is what remains; otherwise the lookup below replaces
        // it.
        this.mHost = hostId;
        this.mUpdatedAt = updatedAt;
        if (hostId != null) {
            HostDBModel hostModel = AppServices.getInstance().getHostsDBAdapter().getItemByLocalId(hostId);
            // A host that isn't on the server yet is referenced as "host_set/<id>"
            if (hostModel == null || hostModel.getIdOnServer() == -1) {
                mHost = String.format("%s/%s", "host_set", hostId);
            } else {
                mHost = hostModel.getIdOnServer();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Object getHost() {
        return mHost;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // For example, a server id of 15 writes tag 1 and then the long 15, "host_set/7" writes
        // tag 2 and then the string, and null writes only tag 0, so the reader moves straight on
        // to mUpdatedAt.
        int hostType = (mHost == null ? 0 : (mHost instanceof Long ? 1 : 2));
        dest.writeInt(hostType);
        if (mHost instanceof Long) {
            dest.writeLong((Long) mHost);
        } else if (mHost != null) {
            dest.writeString(String.valueOf(mHost));
        }
        dest.writeString(mUpdatedAt);
    }

    public static final Parcelable.Creator<PortKnockingBulk> CREATOR = new Parcelable.Creator<PortKnockingBulk>() {
        @Override
        public PortKnockingBulk createFromParcel(Parcel in) {
            return new PortKnockingBulk(in);
        }

        @Override
        public PortKnockingBulk[] newArray(int size) {
            return new PortKnockingBulk[size];
        }
    };
}
