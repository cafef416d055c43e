/*
 * Carries a knock expression and its title between components as a Parcelable, and to the sync API
 * as JSON through its @Expose fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A port knocking sequence as the sync API sends it: the knock expression (for example
 * "22:tcp,1000:p") and its title.
 */
public class PortKnocking implements Parcelable {

    @Expose
    @SerializedName("expression")
    private String mExpression;

    @Expose
    @SerializedName("title")
    private String mTitle;

    /**
     * Leaves both fields null, and Gson can build through this and then set the fields.
     */
    public PortKnocking() {
    }

    public PortKnocking(String expression, String title) {
        mExpression = expression;
        mTitle = title;
    }

    /**
     * Reads in the order writeToParcel writes, expression then title; changing only one of the two
     * orders swaps the values.
     */
    protected PortKnocking(Parcel in) {
        mExpression = in.readString();
        mTitle = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mExpression);
        dest.writeString(mTitle);
    }

    /**
     * The Parcelable framework looks up this static field to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<PortKnocking> CREATOR = new Parcelable.Creator<PortKnocking>() {
        @Override
        public PortKnocking createFromParcel(Parcel in) {
            return new PortKnocking(in);
        }

        @Override
        public PortKnocking[] newArray(int size) {
            return new PortKnocking[size];
        }
    };
}
