/*
 * Shows the buckets the current keys can reach and lists each one with the adapter's default text.
 * The list follows the activity's AwsCredentialsViewModel and is refilled on each change. Starting
 * AwsBucketsLoader fills that model, and a tapped bucket goes to the source chooser's
 * chooseBucket.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.fragments.picker.host.HostChooserDialog;
import com.server.auditor.ssh.client.iaas.aws.AwsBucketsLoader;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

/** The import's second step: the buckets the keys reach; the one tapped goes back to the chooser. */
public class AwsBucketsFragment extends BaseFragment {
    /**
     * Stored directly on the new instance; it is the chooser whose bucket listener gets the tapped
     * bucket.
     */
    private HostChooserDialog source;

    public static AwsBucketsFragment newInstance(HostChooserDialog source) {
        AwsBucketsFragment fragment = new AwsBucketsFragment();
        fragment.source = source;
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.aws_buckets;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's import action container is emptied when present, so buttons left from the
        // previous step do not show under this list.
        ViewGroup actions = getActivity().findViewById(R.id.import_action_container);
        if (actions != null) {
            actions.removeAllViews();
        }
        ArrayAdapter<HostBucketWrapper> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(adapter);
        // adapter.getItem reads the adapter's current contents, so the bucket passed on is the one
        // in the tapped row.
        list.setOnItemClickListener((parent, view, position, id) -> source.chooseBucket(adapter.getItem(position)));
        // Each change replaces the whole list. A null value, which the loader writes when a load
        // fails, leaves the list empty.
        ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class).getBuckets().observe(this, buckets -> {
            adapter.clear();
            if (buckets != null) {
                adapter.addAll(buckets);
            }
        });
        // The loader is started after the observer is attached, so its result reaches this list.
        new AwsBucketsLoader(getActivity()).start();
        return wrapView(list);
    }
}
