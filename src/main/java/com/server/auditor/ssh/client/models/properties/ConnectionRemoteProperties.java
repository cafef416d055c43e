/*
 * Adds a port to the shared connection settings and appends it to the Parcel after the base
 * fields.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Properties of a connection to another machine: the port (null or 0 means the protocol's own).
 */
public abstract class ConnectionRemoteProperties extends ConnectionProperties {
    protected Integer mPort;

    protected ConnectionRemoteProperties(Integer port, String colorScheme, String charset, SnippetItem startupSnippet) {
        super(colorScheme, charset, startupSnippet);
        mPort = port;
    }

    protected ConnectionRemoteProperties(Parcel in) {
        super(in);
        // readValue keeps null apart from 0, so an unset port is still null after a Parcel round
        // trip.
        mPort = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public Integer getPort() {
        return mPort;
    }

    /**
     * Takes a primitive, so a port set here is never null.
     */
    public void setPort(int port) {
        mPort = port;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mPort);
    }
}
