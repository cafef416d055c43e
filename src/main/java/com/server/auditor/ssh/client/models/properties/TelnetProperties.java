/*
 * Connection settings for Telnet: the port and shared settings plus a Telnet identity, which is
 * fixed at construction and written to the Parcel after all inherited fields.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.TelnetIdentity;

public class TelnetProperties extends ConnectionRemoteProperties {
    /**
     * Android rebuilds the object through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<TelnetProperties> CREATOR = new Parcelable.Creator<TelnetProperties>() {
        @Override
        public TelnetProperties createFromParcel(Parcel in) {
            return new TelnetProperties(in);
        }

        @Override
        public TelnetProperties[] newArray(int size) {
            return new TelnetProperties[size];
        }
    };
    /**
     * Final with no setter, so changing the identity means building a new object.
     */
    private final TelnetIdentity mIdentity;

    public TelnetProperties(Integer port, String colorScheme, String charset, SnippetItem startupSnippet, TelnetIdentity identity) {
        super(port, colorScheme, charset, startupSnippet);
        mIdentity = identity;
    }

    protected TelnetProperties(Parcel in) {
        super(in);
        // Read last, mirroring writeToParcel. A null identity written there comes back as null.
        mIdentity = in.readParcelable(TelnetIdentity.class.getClassLoader());
    }

    public TelnetIdentity getIdentity() {
        return mIdentity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mIdentity, flags);
    }
}
