/*
 * Loads the S3 buckets that the given access and secret keys can reach, off the main thread, as
 * Android loader results. The constructor reads both keys from the bundle. Each start of loading
 * forces a new background run of loadBuckets. That method wraps each bucket that has a region in a
 * HostBucketWrapper for the SFTP screens.
 */
package com.server.auditor.ssh.client.sftp.aws;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.iaas.aws.AwsEndpoint;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import java.util.ArrayList;
import java.util.List;

public class BucketListLoader extends AsyncTaskLoader<List<HostBucketWrapper>> {

    /**
     * Read from the bundle keys "access_key" and "secret_key"; used both for the client and for
     * each S3Connection built from a bucket.
     */
    private String accessKey;
    private String secretKey;

    public BucketListLoader(Context context, Bundle bundle) {
        super(context);
        accessKey = bundle.getString("access_key");
        secretKey = bundle.getString("secret_key");
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a new load, so buckets are fetched again each time rather than a held
        // result being reused.
        forceLoad();
    }

    @Override
    public List<HostBucketWrapper> loadInBackground() {
        return loadBuckets();
    }

    public List<HostBucketWrapper> loadBuckets() {
        List<HostBucketWrapper> buckets = null;

        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        try {
            AmazonS3Client client = new AmazonS3Client(credentials);
            // The client starts in the SDK's default region before AwsEndpoint adjusts it;
            // listBuckets then lists every bucket of the account from that client.
            client.setRegion(Region.getRegion(Regions.DEFAULT_REGION));
            AwsEndpoint.configure(client);
            List<Bucket> s3BucketList = client.listBuckets();

            buckets = new ArrayList<>();
            String location;
            for (Bucket bucket : s3BucketList) {
                // One extra request per bucket to learn its region, which the S3Connection needs
                // to reach it.
                location = client.getBucketLocation(bucket.getName());
                // Buckets whose location comes back empty are left out of the result.
                if (!TextUtils.isEmpty(location)) {
                    buckets.add(new HostBucketWrapper(new SftpFragment.S3Connection(accessKey, secretKey, bucket, location)));
                }
            }
        } catch (AmazonS3Exception e) {
            // An S3 error makes the whole result null, even if some buckets were already wrapped;
            // other runtime exceptions are not caught here.
            buckets = null;
        }

        return buckets;
    }
}
