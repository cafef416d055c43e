package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A snippet as the screens and sessions use it: a script typed into a terminal.
 */
public class SnippetItem implements Parcelable {
    public static final Parcelable.Creator<SnippetItem> CREATOR = new Parcelable.Creator<SnippetItem>() {
        @Override
        public SnippetItem createFromParcel(Parcel in) {
            return new SnippetItem(in.readLong(), in.readString(), in.readString(), in.readByte() != 0);
        }

        @Override
        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };
    private final long mId;
    private final String mTitle, mScript;
    private final boolean mCloseAfterRun;

    /**
     * An unsaved snippet (id -1) that runs one command, titled by the command itself.
     */
    public SnippetItem(String script, Long id) {
        this(id, script, script, false);
    }

    public SnippetItem(long id, String title, String script, boolean closeAfterRun) {
        mId = id;
        mTitle = title;
        mScript = script;
        mCloseAfterRun = closeAfterRun;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getScript() {
        return mScript;
    }

    public boolean isCloseAfterRun() {
        return mCloseAfterRun;
    }

    /**
     * Snippets are run, not only typed: the script is sent with a newline.
     */
    public boolean isExecute() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnippetItem)) {
            return false;
        }
        SnippetItem that = (SnippetItem) o;
        return mId == that.mId && String.valueOf(mScript).equals(String.valueOf(that.mScript));
    }

    @Override
    public int hashCode() {
        return (int) mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mTitle);
        dest.writeString(mScript);
        dest.writeByte((byte) (mCloseAfterRun ? 1 : 0));
    }
}
