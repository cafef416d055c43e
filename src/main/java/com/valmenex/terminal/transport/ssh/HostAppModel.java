/*
 * Holds the address, type and credentials of one intermediate host and carries them between
 * Android components as a Parcelable. A chain of hops is built by linking each model to the hop
 * before it through jumpHost. That link is written and read recursively, so one parcel holds the
 * whole chain. Only jumpHost can change after construction; the constructor fixes every other
 * field.
 */
package com.valmenex.terminal.transport.ssh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A host the connection passes on its way: a jump host (type "ssh") or a proxy (type "http",
 * "socks4" or "socks5"), with the credentials to pass it.
 */
public class HostAppModel implements Parcelable {
    private final String type;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String privateKey;
    private final String publicKey;
    private final String passphrase;
    private final String sshKeyLabel;
    /**
     * The link to the previous hop, with null ending the chain; the constructor does not take it,
     * so it is set through setJumpHost.
     */
    private HostAppModel jumpHost;

    public HostAppModel(String type, String host, int port, String username, String password,
                        String privateKey, String publicKey, String passphrase, String sshKeyLabel) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.passphrase = passphrase;
        this.sshKeyLabel = sshKeyLabel;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with jumpHost last;
     * changing one order without the other misreads every later field.
     */
    protected HostAppModel(Parcel in) {
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString());
        // The nested hop is read with this class's loader, and a null written for "no jump host"
        // reads back as null.
        jumpHost = in.readParcelable(HostAppModel.class.getClassLoader());
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getSshKeyLabel() {
        return sshKeyLabel;
    }

    /** The jump host this host is reached through (the hop before it in a chain), or null. */
    public HostAppModel getJumpHost() {
        return jumpHost;
    }

    public void setJumpHost(HostAppModel jumpHost) {
        this.jumpHost = jumpHost;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(privateKey);
        dest.writeString(publicKey);
        dest.writeString(passphrase);
        dest.writeString(sshKeyLabel);
        // Writes the previous hop by recursing into its own writeToParcel, so a chain of any
        // length round-trips in one parcel.
        dest.writeParcelable(jumpHost, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return username + "@" + host + ":" + port;
    }

    public static final Creator<HostAppModel> CREATOR = new Creator<HostAppModel>() {
        @Override
        public HostAppModel createFromParcel(Parcel in) {
            return new HostAppModel(in);
        }

        @Override
        public HostAppModel[] newArray(int size) {
            return new HostAppModel[size];
        }
    };
}
