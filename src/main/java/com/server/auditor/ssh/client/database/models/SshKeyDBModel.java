/*
 * Holds an SSH key row (label, passphrase, private and public key, creation time) and moves it
 * between a cursor, ContentValues and a Parcel. The parcel path writes the base fields through
 * writeBase and then the key fields, and the Parcel constructor reads them back in the same order.
 * toString gives the label, so adapters that print items show it.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of ssh_key: a key pair with its label and passphrase. Parcelable (and not Serializable),
 * so screens hand it on in intents.
 */
public class SshKeyDBModel extends BaseDBModel implements Parcelable {
    /**
     * Android rebuilds parcelled keys through this creator, which calls the Parcel constructor.
     */
    public static final Parcelable.Creator<SshKeyDBModel> CREATOR = new Parcelable.Creator<SshKeyDBModel>() {
        @Override
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(in);
        }

        @Override
        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };
    private final String mLabel, mPassphrase, mPrivateKey, mPublicKey;
    /**
     * Not final: setDateTime changes it after construction.
     */
    private String mDateTime;

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey) {
        // A new key has no creation time until one is set.
        this(label, passphrase, privateKey, publicKey, null);
    }

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey, String dateTime) {
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
        mDateTime = dateTime;
    }

    public SshKeyDBModel(Cursor cursor) {
        super(cursor);
        mLabel = getString(cursor, "label");
        mPassphrase = getString(cursor, "passphrase");
        mPrivateKey = getString(cursor, "private_key");
        mPublicKey = getString(cursor, "public_key");
        // The creation time is read from the created_at column.
        mDateTime = getString(cursor, "created_at");
    }

    /**
     * The read order must match writeToParcel: base fields first, then label, passphrase, private
     * key, public key, date.
     */
    protected SshKeyDBModel(Parcel in) {
        super(in);
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
        mDateTime = in.readString();
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    /**
     * The label: lists and the identity editor show a key by it.
     */
    @Override
    public String toString() {
        // A key with a null label gives null here.
        return mLabel;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("label", mLabel);
        values.put("passphrase", mPassphrase);
        values.put("private_key", mPrivateKey);
        values.put("public_key", mPublicKey);
        // The date goes to created_at, the same column the cursor constructor reads.
        values.put("created_at", mDateTime);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first so that super(in) in the Parcel constructor reads them
        // first.
        writeBase(dest);
        dest.writeString(mLabel);
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
        dest.writeString(mDateTime);
    }
}
