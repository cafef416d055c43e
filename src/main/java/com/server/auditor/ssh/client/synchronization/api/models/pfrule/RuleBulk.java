package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.HostDBModel;

/**
 * Forwarding rule as sent in a bulk sync request. It adds a host reference, an update time and a
 * label to the base rule fields.
 */
public class RuleBulk extends RuleWithoutForeign implements Parcelable {

    /**
     * Null when the rule has no host. Otherwise the host's server id (a Long) once the host is
     * synced, or "host_set/<local id>" (the host sent in the same request) before, so Gson writes
     * either a number or a string under "host".
     */
    @Expose
    @SerializedName("host")
    private Object mServerId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    @Expose
    @SerializedName("label")
    private String mLabel;

    public RuleBulk(Parcel in) {
        super(in);
        mServerId = in.readValue(RuleBulk.class.getClassLoader());
        mUpdatedAt = in.readString();
        mLabel = in.readString();
    }

    /**
     * Each construction looks the host up in the local host table by its local id, hostId. With
     * hostId 42 and a row not synced yet, mServerId becomes "host_set/42".
     */
    public RuleBulk(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                    Long hostId, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host);
        if (hostId != null) {
            HostDBModel hostModel = AppServices.getInstance().getHostsDBAdapter().getItemByLocalId(hostId);
            // A host that isn't on the server yet is referenced as "host_set/<id>"
            if (hostModel == null || hostModel.getIdOnServer() == -1) {
                mServerId = String.format("%s/%s", "host_set", hostId);
            } else {
                mServerId = hostModel.getIdOnServer();
            }
        }
        mUpdatedAt = updatedAt;
        mLabel = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mServerId);
        dest.writeString(mUpdatedAt);
        dest.writeString(mLabel);
    }

    public static final Parcelable.Creator<RuleBulk> CREATOR = new Parcelable.Creator<RuleBulk>() {
        @Override
        public RuleBulk createFromParcel(Parcel in) {
            return new RuleBulk(in);
        }

        @Override
        public RuleBulk[] newArray(int size) {
            return new RuleBulk[size];
        }
    };
}
