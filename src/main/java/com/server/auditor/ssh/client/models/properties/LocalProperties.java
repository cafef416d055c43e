/*
 * Connection settings for a shell on the device: the shared settings plus the shell binary's path,
 * which is written to the Parcel after the base fields.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * A shell on the device: the path of its binary.
 */
public class LocalProperties extends ConnectionProperties {
    /**
     * Android uses this to rebuild the object from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<LocalProperties> CREATOR = new Parcelable.Creator<LocalProperties>() {
        @Override
        public LocalProperties createFromParcel(Parcel in) {
            return new LocalProperties(in);
        }

        @Override
        public LocalProperties[] newArray(int size) {
            return new LocalProperties[size];
        }
    };
    private final String mLocalPath;

    public LocalProperties(String localPath) {
        // Colour scheme, charset and startup snippet are all left null.
        this(localPath, null, null, null);
    }

    public LocalProperties(String localPath, String colorScheme, String charset, SnippetItem startupSnippet) {
        super(colorScheme, charset, startupSnippet);
        mLocalPath = localPath;
    }

    protected LocalProperties(Parcel in) {
        super(in);
        // Read last, matching writeToParcel, which writes the path after the base fields.
        mLocalPath = in.readString();
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mLocalPath);
    }
}
