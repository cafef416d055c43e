/*
 * Holds the five fields of a port-forwarding rule that link to no other record: type, bound
 * address, local and remote port, and hostname. Gson writes each field under its @SerializedName
 * key because it carries @Expose, and subclasses add the host link and timestamps on top. An
 * object can be built from a stored RuleDBModel, from plain values, or from a Parcel. The parcel
 * order differs from the constructor's argument order, and subclasses extend the layout by writing
 * and reading their own fields after super.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.HostnameField;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public abstract class RuleWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("pf_type")
    public String mType;

    /**
     * The ports are Integer so that they can be null; writeValue and readValue keep that null,
     * which writeInt could not.
     */
    @Expose
    @SerializedName("local_port")
    private Integer mLocalPort;

    @Expose
    @SerializedName("hostname")
    @HostnameField
    public String mHost;

    @Expose
    @SerializedName("remote_port")
    private Integer mRemotePort;

    @Expose
    @SerializedName("bound_address")
    private String mBoundAddress;

    /**
     * These are plain labels, and nothing in this class checks mType against them.
     */
    public static final String LOCAL = "Local Rule";
    public static final String DYNAMIC = "Dynamic Rule";
    public static final String REMOTE = "Remote Rule";

    public RuleWithoutForeign() {
    }

    /**
     * A null dbModel throws a NullPointerException at the first getter.
     */
    public RuleWithoutForeign(RuleDBModel dbModel) {
        mType = dbModel.getType();
        mBoundAddress = dbModel.getBoundAddress();
        mLocalPort = dbModel.getLocalPort();
        mRemotePort = dbModel.getRemotePort();
        mHost = dbModel.getHost();
    }

    public RuleWithoutForeign(String type, String boundAddress, Integer localPort, Integer remotePort, String host) {
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mRemotePort = remotePort;
        mHost = host;
    }

    /**
     * The fields are read as type, local port, hostname, remote port, then bound address, which
     * must mirror writeToParcel exactly.
     */
    protected RuleWithoutForeign(Parcel in) {
        mType = in.readString();
        mLocalPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mHost = in.readString();
        mRemotePort = (Integer) in.readValue(Integer.class.getClassLoader());
        mBoundAddress = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBoundAddress() {
        return mBoundAddress;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getLocalPort() {
        return mLocalPort;
    }

    public Integer getRemotePort() {
        return mRemotePort;
    }

    public String getType() {
        return mType;
    }

    public void setBoundAddress(String mBoundAddress) {
        this.mBoundAddress = mBoundAddress;
    }

    public void setHost(String mHost) {
        this.mHost = mHost;
    }

    public void setLocalPort(Integer mLocalPort) {
        this.mLocalPort = mLocalPort;
    }

    public void setRemotePort(Integer mRemotePort) {
        this.mRemotePort = mRemotePort;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    /**
     * Any change here needs the same change in the Parcel constructor and must come before the
     * fields that subclasses append.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeValue(mLocalPort);
        dest.writeString(mHost);
        dest.writeValue(mRemotePort);
        dest.writeString(mBoundAddress);
    }
}
