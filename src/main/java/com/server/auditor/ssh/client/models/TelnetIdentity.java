/*
 * Holds a telnet login's title, username, password, optional database id and visibility flag, and
 * passes it between Android components as a Parcelable. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them: title, username, id, visibility byte, password.
 * patchTelnetIdentity fills only a missing username or password from another identity and keeps
 * values already set.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TelnetIdentity implements Parcelable {
    public static final Parcelable.Creator<TelnetIdentity> CREATOR = new Parcelable.Creator<TelnetIdentity>() {
        @Override
        public TelnetIdentity createFromParcel(Parcel in) {
            return new TelnetIdentity(in);
        }

        @Override
        public TelnetIdentity[] newArray(int size) {
            return new TelnetIdentity[size];
        }
    };
    private String mUsername, mTitle, mPassword;
    /**
     * Null means no id was given; getId reports that case as -1.
     */
    private Long mDbId = null;
    private boolean mIsVisible;

    public TelnetIdentity() {
    }

    protected TelnetIdentity(Parcel in) {
        mTitle = in.readString();
        mUsername = in.readString();
        // readValue pairs with writeValue in writeToParcel, so a null id stays null after the
        // round trip instead of failing an unboxing read.
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mIsVisible = in.readByte() != 0;
        mPassword = in.readString();
    }

    public TelnetIdentity(String title, String username, String password, long id, boolean isVisible) {
        mPassword = password;
        mTitle = title;
        mUsername = username;
        mDbId = id;
        mIsVisible = isVisible;
    }

    public TelnetIdentity(String username, String password, boolean isVisible) {
        // This constructor leaves the id null, so getId returns -1 for such identities.
        mTitle = "invisible";
        mPassword = password;
        mUsername = username;
        mIsVisible = isVisible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return mDbId == null ? -1L : mDbId;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void setVisible(boolean visible) {
        this.mIsVisible = visible;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mUsername);
        dest.writeValue(mDbId);
        // Parcel has no boolean writer here, so the flag travels as one byte, and any non-zero
        // byte reads back as true.
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
        dest.writeString(mPassword);
    }

    public void patchTelnetIdentity(TelnetIdentity telnetIdentity) {
        if (telnetIdentity == null) {
            return;
        }

        // TextUtils.isEmpty treats null and "" alike, so a username of "" with the other's "root"
        // becomes "root", while an existing "admin" is kept.
        if (TextUtils.isEmpty(this.getUsername())) {
            setUsername(telnetIdentity.getUsername());
        }

        if (TextUtils.isEmpty(this.getPassword())) {
            setPassword(telnetIdentity.getPassword());
        }

    }
}
