/*
 * Models the target of a terminal or file session: address, alias, color scheme, SFTP flags, and
 * up to three property objects (SSH, telnet, local). Which property objects are non-null decides
 * the connection type. The type in turn picks which properties supply the charset, the color
 * scheme, and the URI's user and port. There are two ways to copy: the copy constructor shares
 * property objects with the original, while cloneConnection round-trips through a Parcel for a
 * deep copy. writeToParcel and the Parcel constructor keep one field order, and subclasses append
 * their own fields after these.
 */
package com.server.auditor.ssh.client.models.connections;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.TelnetIdentity;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * What a terminal or file session connects to: an address with SSH, telnet or local-shell
 * properties. The id is the saved host's (or the session's, for an ActiveConnection); the host id
 * is the saved host's, null for a quick connect.
 */
public class Connection implements Parcelable {
    public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel in) {
            return new Connection(in);
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
    protected long mId;
    /**
     * A Long so it can be null when no saved host backs the connection.
     */
    protected Long mHostId;
    protected String mHost;
    protected String mAlias;
    protected String mColorScheme;
    protected SshProperties mSshProperties;
    protected TelnetProperties mTelnetProperties;
    protected LocalProperties mLocalProperties;
    protected String mSftpCommand;
    protected boolean mSftpEdit, mQuickSftpEdit;

    public Connection(long id, Long hostId, String host, String alias, SshProperties ssh,
                      TelnetProperties telnet, LocalProperties local) {
        mId = id;
        mHostId = hostId;
        mHost = host;
        mAlias = alias;
        mSshProperties = ssh;
        mTelnetProperties = telnet;
        mLocalProperties = local;
    }

    /**
     * A copy that shares the properties objects with the original.
     */
    protected Connection(Connection other) {
        // Property objects are passed by reference, so editing them through the copy changes the
        // original too; cloneConnection gives separate ones.
        this(other.mId, other.mHostId, other.mHost, other.mAlias, other.mSshProperties,
                other.mTelnetProperties, other.mLocalProperties);
        mColorScheme = other.mColorScheme;
        mSftpCommand = other.mSftpCommand;
        mSftpEdit = other.mSftpEdit;
        mQuickSftpEdit = other.mQuickSftpEdit;
    }

    protected Connection(Parcel in) {
        mId = in.readLong();
        // readValue keeps a null host id null.
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
        mHost = in.readString();
        mAlias = in.readString();
        mColorScheme = in.readString();
        // Any property may be absent; what was written as null reads back as null.
        mSshProperties = in.readParcelable(SshProperties.class.getClassLoader());
        mTelnetProperties = in.readParcelable(TelnetProperties.class.getClassLoader());
        mLocalProperties = in.readParcelable(LocalProperties.class.getClassLoader());
        mSftpCommand = in.readString();
        mSftpEdit = in.readByte() != 0;
        mQuickSftpEdit = in.readByte() != 0;
    }

    public long getId() {
        return mId;
    }

    public Long getHostId() {
        return mHostId;
    }

    public String getHost() {
        return mHost;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public ConnectionType getType() {
        // Local wins over everything. Next comes SSH, reported as both_ssh_telnet when telnet is
        // set too. With nothing set the type is none.
        if (mLocalProperties != null) {
            return ConnectionType.local;
        }
        if (mSshProperties != null) {
            return mTelnetProperties != null ? ConnectionType.both_ssh_telnet : ConnectionType.ssh;
        }
        return mTelnetProperties != null ? ConnectionType.telnet : ConnectionType.none;
    }

    /**
     * Makes this a connection of the type only: the other type's properties go, and empty ones
     * are made when it had none.
     */
    public void setType(ConnectionType type) {
        // Only ssh and telnet are handled; any other type leaves the properties as they are.
        if (type == ConnectionType.ssh) {
            mTelnetProperties = null;
            if (mSshProperties == null) {
                // All-null SSH properties, so that getType reports ssh after the call.
                mSshProperties = new SshProperties(null, null, null, null, null, null, null);
            }
        } else if (type == ConnectionType.telnet) {
            mSshProperties = null;
            if (mTelnetProperties == null) {
                mTelnetProperties = new TelnetProperties(null, null, null, null, new TelnetIdentity());
            }
        }
    }

    public HostType getHostType() {
        // Only local properties decide this; everything else counts as remote.
        return mLocalProperties != null ? HostType.local : HostType.remote;
    }

    public SshProperties getSshProperties() {
        return mSshProperties;
    }

    /**
     * Never null: a connection without SSH properties answers with empty ones.
     */
    public SshProperties getSafeSshProperties() {
        // The fallback is a new object on each call and is not stored, so changes made to it are
        // not kept.
        return mSshProperties != null ? mSshProperties : new SshProperties(null, null, null, null, null, null, null);
    }

    public TelnetProperties getTelnetProperties() {
        return mTelnetProperties;
    }

    public LocalProperties getLocalProperties() {
        return mLocalProperties;
    }

    private ConnectionProperties getProperties() {
        // ssh, both_ssh_telnet and none all fall to the SSH properties, which are null for none.
        switch (getType()) {
            case local:
                return mLocalProperties;
            case telnet:
                return mTelnetProperties;
            default:
                return mSshProperties;
        }
    }

    public String getCharset() {
        ConnectionProperties properties = getProperties();
        return properties != null ? properties.getCharset() : null;
    }

    /**
     * The scheme set on this connection, else the one of its properties.
     */
    public String getColorScheme() {
        ConnectionProperties properties = getProperties();
        // The connection's own scheme wins. With none set, the properties are asked, and with no
        // properties the result is null.
        return mColorScheme != null || properties == null ? mColorScheme : properties.getColorScheme();
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    /**
     * For example ssh://root@example.com:2222; the port is left out when none is set.
     */
    public URI getUri() {
        ConnectionType type = getType();
        // both_ssh_telnet and none also use "ssh" as the scheme.
        String scheme = type == ConnectionType.telnet ? "telnet" : type == ConnectionType.local ? "local" : "ssh";
        String user = null;
        Integer port = null;
        // getType returned telnet, so the telnet properties are non-null here.
        if (type == ConnectionType.telnet) {
            user = mTelnetProperties.getIdentity() != null ? mTelnetProperties.getIdentity().getUsername() : null;
            port = mTelnetProperties.getPort();
        } else if (mSshProperties != null) {
            user = mSshProperties.getUser();
            port = mSshProperties.getPort();
        }
        try {
            return new URI(scheme, user, mHost, port == null || port == 0 ? -1 : port, null, null, null);
        } catch (URISyntaxException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    public String getSftpCommand() {
        return mSftpCommand;
    }

    public void setSftpCommand(String sftpCommand) {
        mSftpCommand = sftpCommand;
    }

    public boolean isSftpEdit() {
        return mSftpEdit;
    }

    public void setSftpEdit(boolean sftpEdit) {
        mSftpEdit = sftpEdit;
    }

    public boolean isQuickSftpEdit() {
        return mQuickSftpEdit;
    }

    public void setQuickSftpEdit(boolean quickSftpEdit) {
        mQuickSftpEdit = quickSftpEdit;
    }

    /**
     * A deep copy (through a Parcel), so changing the copy's properties leaves this one alone.
     */
    public Connection cloneConnection() {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable stores the class name, so reading back uses that class's CREATOR. A
            // Host or ActiveConnection therefore clones as its own type, with only its parcelled
            // fields.
            parcel.writeParcelable(this, 0);
            // Rewinds to the start so the read sees what was just written.
            parcel.setDataPosition(0);
            return parcel.readParcelable(getClass().getClassLoader());
        } finally {
            // Recycled in finally so the pooled Parcel goes back even if reading throws.
            parcel.recycle();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order matches the Parcel constructor; subclasses write theirs after calling this.
        dest.writeLong(mId);
        dest.writeValue(mHostId);
        dest.writeString(mHost);
        dest.writeString(mAlias);
        dest.writeString(mColorScheme);
        dest.writeParcelable(mSshProperties, flags);
        dest.writeParcelable(mTelnetProperties, flags);
        dest.writeParcelable(mLocalProperties, flags);
        dest.writeString(mSftpCommand);
        dest.writeByte((byte) (mSftpEdit ? 1 : 0));
        dest.writeByte((byte) (mQuickSftpEdit ? 1 : 0));
    }
}
