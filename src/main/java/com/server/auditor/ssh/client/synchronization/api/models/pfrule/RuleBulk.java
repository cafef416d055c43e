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
     * Null when no server id is given. Otherwise a Long if the host is stored locally, or the
     * "host_set/<id>" string if not, so Gson writes either a number or a string under "host".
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
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
    }

    /**
     * Each construction looks the host up in the local host table by its server id. With serverId
     * 42 and no local row, mServerId becomes "host_set/42".
     */
    public RuleBulk(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                    Long serverId, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host);
        if (serverId != null) {
            HostDBModel hostModel = (HostDBModel) AppServices.getInstance().getHostDBAdapter().getItemByRemoteId(serverId);
            // A host that isn't stored locally is referenced as "host_set/<id>"
            if (hostModel == null) {
                mServerId = String.format("%s/%s", "host_set", serverId);
            } else {
                mServerId = serverId;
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
