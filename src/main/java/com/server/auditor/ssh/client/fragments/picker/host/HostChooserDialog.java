package com.server.auditor.ssh.client.fragments.picker.host;

import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

/**
 * A screen where a host or an S3 bucket is chosen; the choice goes to the listener given for it.
 * The AWS import steps hand the bucket they end on back through chooseBucket.
 */
public abstract class HostChooserDialog extends BaseFragment {
    public interface HostChosenListener {
        void onHostChosen(Host host);
    }

    public interface OnBucketChosenListener {
        void onBucketChosen(HostBucketWrapper bucket);
    }

    protected HostChosenListener hostListener;
    protected OnBucketChosenListener bucketListener;

    public void chooseBucket(HostBucketWrapper bucket) {
        bucketListener.onBucketChosen(bucket);
    }
}
