/*
 * Starts a BucketListLoader with the access and secret keys held in the activity's
 * AwsCredentialsViewModel. When the load finishes it writes the buckets back to that model and, if
 * there is at least one bucket, takes the region from the first bucket's connection. Because the
 * model comes from the activity's ViewModelProviders, every fragment of that activity sees these
 * results.
 */
package com.server.auditor.ssh.client.iaas.aws;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.server.auditor.ssh.client.iaas.aws.fragments.AwsCredentialsViewModel;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.aws.BucketListLoader;

import java.util.List;

/**
 * Lists the buckets of the keys in the screen's AwsCredentialsViewModel (BucketListLoader) into
 * its buckets, and takes the region from the first bucket.
 */
public class AwsBucketsLoader implements LoaderManager.LoaderCallbacks<List<HostBucketWrapper>> {
    private static final int LOADER_ID = 42;
    private final FragmentActivity activity;
    private final AwsCredentialsViewModel credentials;

    public AwsBucketsLoader(FragmentActivity activity) {
        this.activity = activity;
        // This is scoped to the activity, so it is the same instance that AwsBucketsFragment
        // observes.
        credentials = ViewModelProviders.of(activity).get(AwsCredentialsViewModel.class);
    }

    public void start() {
        Bundle keys = new Bundle();
        keys.putString("access_key", credentials.getAccessKey().getValue());
        keys.putString("secret_key", credentials.getSecretKey().getValue());
        // restartLoader drops any earlier load with this id and starts again with the current
        // keys. The keys are read when start is called, not later.
        activity.getSupportLoaderManager().restartLoader(LOADER_ID, keys, this);
    }

    @Override
    public Loader<List<HostBucketWrapper>> onCreateLoader(int id, Bundle keys) {
        return new BucketListLoader(activity, keys);
    }

    @Override
    public void onLoadFinished(Loader<List<HostBucketWrapper>> loader, List<HostBucketWrapper> buckets) {
        // Set even when null, so observers also hear about a failed load.
        credentials.getBuckets().setValue(buckets);
        if (buckets != null && !buckets.isEmpty()) {
            // Set only when the list is not empty; otherwise the region keeps whatever value it
            // had before.
            credentials.getRegion().setValue(buckets.get(0).getConnection().getLocation());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<HostBucketWrapper>> loader) {
    }
}
