/*
 * Holds the four fields of a snippet for Gson and lets it travel in a Parcel. BulkApiAdapter
 * builds one for a snippet whose server id is -1 and puts its JSON tree into the request.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Snippet as sent in a bulk sync request; as it stands, a snippet the server does not have yet.
 */
public class SnippetBulk implements Parcelable {

    @Expose
    @SerializedName("title")
    private String mTitle;

    /**
     * Held here as the expression but named "script" in the JSON.
     */
    @Expose
    @SerializedName("script")
    private String mExpression;

    /**
     * Boxed so that it can be null, and Gson then leaves the key out.
     */
    @Expose
    @SerializedName("close_after_run")
    private Boolean mCloseAfterRun;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    public SnippetBulk(String title, String expression, Boolean closeAfterRun, String updatedAt) {
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
        mUpdatedAt = updatedAt;
    }

    /**
     * Reads in the same order writeToParcel writes, title, expression, close-after-run and
     * updated-at; any mismatch shifts every later field.
     */
    public SnippetBulk(Parcel in) {
        mTitle = in.readString();
        mExpression = in.readString();
        // readValue returns the boxed Boolean or null, so a null written by writeValue comes back
        // as null rather than false.
        mCloseAfterRun = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mExpression);
        dest.writeValue(mCloseAfterRun);
        dest.writeString(mUpdatedAt);
    }

    public static final Parcelable.Creator<SnippetBulk> CREATOR = new Parcelable.Creator<SnippetBulk>() {
        @Override
        public SnippetBulk createFromParcel(Parcel in) {
            return new SnippetBulk(in);
        }

        @Override
        public SnippetBulk[] newArray(int size) {
            return new SnippetBulk[size];
        }
    };
}
