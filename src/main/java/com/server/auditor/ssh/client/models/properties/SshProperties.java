/*
 * Carries what an SSH connection needs on top of the port and shared settings. User and key are
 * not stored on their own but read through the identity, so both are null when no identity is set.
 * The constructor sets only the database id, identity and environment variables; mosh, agent
 * forwarding, the port forwarding flag and the proxy are filled by setters afterwards. Every field
 * goes through the Parcel in one fixed order after the inherited ones.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * An SSH config as a connection uses it (see SshConfigDBModel.convertToSshConfig).
 */
public class SshProperties extends ConnectionRemoteProperties {
    public static final Parcelable.Creator<SshProperties> CREATOR = new Parcelable.Creator<SshProperties>() {
        @Override
        public SshProperties createFromParcel(Parcel in) {
            return new SshProperties(in);
        }

        @Override
        public SshProperties[] newArray(int size) {
            return new SshProperties[size];
        }
    };
    /**
     * Boxed, so it can be null; writeValue and readValue keep that null through the Parcel.
     */
    private Long mDbId;
    private Identity mIdentity;
    private String mEnvironmentVariables;
    private boolean mUseMosh;
    private String mMoshServerCommand;
    private boolean mUseAgentForwarding;
    /**
     * A Boolean rather than a boolean, so null stays apart from false; it is written with
     * writeValue for that reason.
     */
    private Boolean mIsPortForwarding;
    private ProxyDBModel mProxy;

    /**
     * @param environmentVariables a JSON object of names and values, or null
     */
    public SshProperties(Long dbId, Integer port, String colorScheme, String charset, Identity identity,
                         SnippetItem startupSnippet, String environmentVariables) {
        super(port, colorScheme, charset, startupSnippet);
        mDbId = dbId;
        mIdentity = identity;
        mEnvironmentVariables = environmentVariables;
    }

    protected SshProperties(Parcel in) {
        super(in);
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mIdentity = in.readParcelable(Identity.class.getClassLoader());
        mEnvironmentVariables = in.readString();
        // The two primitive flags travel as one byte each, 1 for true.
        mUseMosh = in.readByte() != 0;
        mMoshServerCommand = in.readString();
        mUseAgentForwarding = in.readByte() != 0;
        mIsPortForwarding = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mProxy = in.readParcelable(ProxyDBModel.class.getClassLoader());
    }

    public Long getDbId() {
        return mDbId;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    /**
     * Null when there is no identity, as getSshKey is.
     */
    public String getUser() {
        return mIdentity != null ? mIdentity.getUsername() : null;
    }

    public SshKeyDBModel getSshKey() {
        return mIdentity != null ? mIdentity.getSshKey() : null;
    }

    public int getPortOrDefaultValue() {
        // A null or 0 port falls back to 22. For example, port 2222 gives 2222, and null or 0
        // gives 22.
        return mPort == null || mPort == 0 ? 22 : mPort;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public void setUseMosh(boolean useMosh) {
        mUseMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        mMoshServerCommand = moshServerCommand;
    }

    public boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    public void setUseAgentForwarding(boolean useAgentForwarding) {
        mUseAgentForwarding = useAgentForwarding;
    }

    public Boolean isIsPortForwarding() {
        return mIsPortForwarding;
    }

    public void setIsPortForwarding(Boolean isPortForwarding) {
        mIsPortForwarding = isPortForwarding;
    }

    public ProxyDBModel getProxy() {
        return mProxy;
    }

    public void setProxy(ProxyDBModel proxy) {
        mProxy = proxy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The Parcel constructor reads these in exactly this order, so a new field must be added
        // at the same place in both.
        dest.writeValue(mDbId);
        dest.writeParcelable(mIdentity, flags);
        dest.writeString(mEnvironmentVariables);
        dest.writeByte((byte) (mUseMosh ? 1 : 0));
        dest.writeString(mMoshServerCommand);
        dest.writeByte((byte) (mUseAgentForwarding ? 1 : 0));
        dest.writeValue(mIsPortForwarding);
        dest.writeParcelable(mProxy, flags);
    }
}
