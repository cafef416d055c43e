/*
 * Carries an S3 connection (access key, secret key, bucket and location) across a Parcel and shows
 * the bucket's name wherever toString is used.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

/** An S3 bucket with the keys that reach it, as the host picker hands it back; shows its name. */
public class HostBucketWrapper implements Parcelable {
    public static final Creator<HostBucketWrapper> CREATOR = new Creator<HostBucketWrapper>() {
        @Override
        public HostBucketWrapper createFromParcel(Parcel in) {
            // Reads the four strings in the order writeToParcel writes them. The bucket is rebuilt
            // from its name alone, so its other Bucket fields are not kept.
            return new HostBucketWrapper(new SftpFragment.S3Connection(in.readString(), in.readString(),
                    new Bucket(in.readString()), in.readString()));
        }

        @Override
        public HostBucketWrapper[] newArray(int size) {
            return new HostBucketWrapper[size];
        }
    };

    private final SftpFragment.S3Connection connection;

    public HostBucketWrapper(SftpFragment.S3Connection connection) {
        this.connection = connection;
    }

    public SftpFragment.S3Connection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        // Adapters that call toString list the bucket name.
        return connection.getBucket().getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(connection.getAccessKey());
        dest.writeString(connection.getSecretKey());
        dest.writeString(connection.getBucket().getName());
        dest.writeString(connection.getLocation());
    }
}
