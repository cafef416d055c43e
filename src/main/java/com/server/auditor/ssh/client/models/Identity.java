/*
 * Holds a username, password, optional SSH key, title, optional database id and a visibility flag,
 * and tells the transport which kind of sign-in it carries. The type follows from which
 * credentials are set. The id reads -1 when none was stored. Parcelling writes and reads the
 * fields in one fixed order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * SSH credentials: the twin of TelnetIdentity with a key. A visible identity is a saved one that
 * the user picked; an invisible one holds what was typed for a single host.
 */
public class Identity implements Parcelable, Authentication {
    public static final Parcelable.Creator<Identity> CREATOR = new Parcelable.Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel in) {
            return new Identity(in);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };
    private String mUsername, mTitle, mPassword;
    private SshKeyDBModel mSshKey;
    /**
     * Null until a saved identity's id is set; getId turns null into -1.
     */
    private Long mDbId = null;
    private boolean mIsVisible;

    public Identity() {
    }

    protected Identity(Parcel in) {
        mTitle = in.readString();
        mUsername = in.readString();
        // readValue keeps a null id null rather than 0.
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mIsVisible = in.readByte() != 0;
        mPassword = in.readString();
        mSshKey = in.readParcelable(SshKeyDBModel.class.getClassLoader());
    }

    public Identity(String title, String username, String password, SshKeyDBModel sshKey, long id, boolean isVisible) {
        this(username, password, sshKey, isVisible);
        mTitle = title;
        mDbId = id;
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean isVisible) {
        mUsername = username;
        mPassword = password;
        mSshKey = sshKey;
        mIsVisible = isVisible;
    }

    @Override
    public Type getType() {
        // With no key it is a password identity, even when the password is empty too.
        if (mSshKey == null) {
            return Type.Password;
        }
        // A key with a null or "" password gives Key; a key with password "secret" gives
        // PasswordAndKey.
        return TextUtils.isEmpty(mPassword) ? Type.Key : Type.PasswordAndKey;
    }

    public long getId() {
        return mDbId == null ? -1L : mDbId;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public SshKeyDBModel getSshKey() {
        return mSshKey;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        mSshKey = sshKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order the Parcel constructor reads: title, username, id, visible, password, key.
        // Changing one side alone garbles every later field.
        dest.writeString(mTitle);
        dest.writeString(mUsername);
        dest.writeValue(mDbId);
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
        dest.writeString(mPassword);
        dest.writeParcelable(mSshKey, flags);
    }
}
