/*
 * Builds the bulk sync item for a port-forwarding rule that already exists on the server, sending
 * its server id under the JSON key "id" beside the fields of RuleBulk and its parent. BULK_CREATOR
 * takes that id from getIdOnServer of a stored RuleDBModel. The host reference is still resolved
 * from the host's local id inside the RuleBulk constructor. The parcel layout is the parent's
 * fields followed by mId, and it is read back in that order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class RuleBulkRemote extends RuleBulk implements Parcelable {

    /**
     * This field holds the server-side id, not the local row id that the "local_id" variant sends,
     * and it may be null.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public RuleBulkRemote(Parcel in) {
        super(in);
        mId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public RuleBulkRemote(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                          Long hostId, Long id, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host, hostId, updatedAt, label);
        mId = id;
    }

    /**
     * Builds the item from a stored rule. The id comes from getIdOnServer, and getHostId supplies
     * the host's local id, which RuleBulk turns into a host reference.
     */
    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel>() {
        @Override
        public RuleBulk createItem(RuleDBModel dbModel) {
            // A null model throws a NullPointerException from Validate.
            Validate.notNull(dbModel);
            return new RuleBulkRemote(dbModel.getType(),
                    dbModel.getBoundAddress(), dbModel.getLocalPort(),
                    dbModel.getRemotePort(), dbModel.getHost(), dbModel.getHostId(),
                    dbModel.getIdOnServer(), dbModel.getUpdatedAtTime(), dbModel.getLabel());
        }
    };

    public static final Parcelable.Creator<RuleBulkRemote> CREATOR = new Parcelable.Creator<RuleBulkRemote>() {
        @Override
        public RuleBulkRemote createFromParcel(Parcel in) {
            return new RuleBulkRemote(in);
        }

        @Override
        public RuleBulkRemote[] newArray(int size) {
            return new RuleBulkRemote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mId must stay last to match the Parcel constructor, which reads it only after super(in).
        super.writeToParcel(dest, flags);
        dest.writeValue(mId);
    }
}
