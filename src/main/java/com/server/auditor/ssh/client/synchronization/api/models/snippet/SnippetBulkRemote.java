/*
 * Builds the bulk sync item for a snippet that already exists on the server, adding its server id
 * under the JSON key "id" to the fields SnippetBulk carries. BULK_CREATOR maps a stored
 * SnippetDBModel to this item from its title, expression, close-after-run default, getIdOnServer
 * and update time. The Parcel constructor reads mId after super(in), which matches writeToParcel
 * appending it after the parent's data.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SnippetBulkRemote extends SnippetBulk implements Parcelable {

    /**
     * This field may be null, which writeValue and readValue carry through a parcel.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public SnippetBulkRemote(Parcel in) {
        super(in);
        mId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public SnippetBulkRemote(String titleSnippet, String expressionSnippet, Boolean closeAfterRun, Long id, String updatedAtTime) {
        super(titleSnippet, expressionSnippet, closeAfterRun, updatedAtTime);
        mId = id;
    }

    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {
        @Override
        public SnippetBulk createItem(SnippetDBModel dbModel) {
            // A null model throws a NullPointerException from Validate.
            Validate.notNull(dbModel);
            // Title comes before expression to match the constructor's parameter order; since both
            // are strings, swapping them would still compile but would send the title as the
            // expression.
            return new SnippetBulkRemote(dbModel.getTitle(), dbModel.getExpression(),
                    dbModel.getCloseAfterRunDefault(), dbModel.getIdOnServer(), dbModel.getUpdatedAtTime());
        }
    };

    public static final Parcelable.Creator<SnippetBulkRemote> CREATOR = new Parcelable.Creator<SnippetBulkRemote>() {
        @Override
        public SnippetBulkRemote createFromParcel(Parcel in) {
            return new SnippetBulkRemote(in);
        }

        @Override
        public SnippetBulkRemote[] newArray(int size) {
            return new SnippetBulkRemote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mId);
    }
}
