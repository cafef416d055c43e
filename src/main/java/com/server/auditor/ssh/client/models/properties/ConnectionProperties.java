/*
 * Holds the terminal settings shared by local, SSH and Telnet connections and writes them to a
 * Parcel. Subclasses call the Parcel constructor and super.writeToParcel first, so the base fields
 * always lead the stream and each subclass appends its own after them. The read order in the
 * Parcel constructor must match the write order exactly, or every later field is read wrongly.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Settings every kind of terminal connection has: colour scheme, charset and a startup snippet.
 */
public abstract class ConnectionProperties implements Parcelable {
    protected String mColorScheme;
    protected String mCharset;
    protected SnippetItem mStartupSnippet;
    /**
     * Starts true and has no setter here; besides its default, it only gets a value back from a
     * Parcel, where it travels as one byte, 1 for true.
     */
    protected boolean mNeedShowTerminal = true;

    protected ConnectionProperties(String colorScheme, String charset, SnippetItem startupSnippet) {
        mColorScheme = colorScheme;
        mCharset = charset;
        mStartupSnippet = startupSnippet;
    }

    protected ConnectionProperties(Parcel in) {
        mColorScheme = in.readString();
        mCharset = in.readString();
        mStartupSnippet = in.readParcelable(SnippetItem.class.getClassLoader());
        mNeedShowTerminal = in.readByte() != 0;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public SnippetItem getStartupSnippet() {
        return mStartupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        mStartupSnippet = startupSnippet;
    }

    public boolean isNeedShowTerminal() {
        return mNeedShowTerminal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColorScheme);
        dest.writeString(mCharset);
        dest.writeParcelable(mStartupSnippet, flags);
        dest.writeByte((byte) (mNeedShowTerminal ? 1 : 0));
    }
}
