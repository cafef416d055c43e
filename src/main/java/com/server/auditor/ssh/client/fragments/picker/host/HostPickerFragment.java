/*
 * Builds a single tap list for choosing what a panel shows and sends each tap to one of two
 * places. Row 0 is the local connection and each saved host of an SSH type follows it. These go to
 * hostListener. The last row opens the AWS import steps on top of this fragment, and the bucket
 * chosen there comes back through chooseBucket to bucketListener. The hosts list and the adapter's
 * titles are built together in onCreateView, which is what lets a row position pick the right
 * target.
 */
package com.server.auditor.ssh.client.fragments.picker.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsImportFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sftp.SftpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The list a panel's content is chosen from: this device, each saved SSH host, and Amazon S3
 * (whose keys and bucket are chosen in the AWS import steps laid over it).
 */
public class HostPickerFragment extends HostChooserDialog {
    /**
     * Matches the title list entry for entry, except for the final "Amazon S3" title, which has no
     * Host.
     */
    private final List<Host> hosts = new ArrayList<>();

    /**
     * The listeners are stored directly on the new instance's fields, not passed in an arguments
     * Bundle.
     */
    public static HostPickerFragment newInstance(OnBucketChosenListener bucketListener, HostChosenListener hostListener) {
        HostPickerFragment fragment = new HostPickerFragment();
        fragment.bucketListener = bucketListener;
        fragment.hostListener = hostListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> titles = new ArrayList<>();
        // onCreateView can run again when the view is rebuilt, so the list is emptied first to
        // avoid duplicate rows.
        hosts.clear();
        hosts.add((Host) SftpManager.localConnection);
        titles.add(getString(R.string.sftp_this_device));
        for (HostDBModel model : AppServices.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted()) {
            Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(model);
            // A null model is skipped along with every non-SSH type, and its title is skipped too,
            // so the two lists stay aligned.
            if (host != null && (host.getType() == ConnectionType.ssh || host.getType() == ConnectionType.both_ssh_telnet)) {
                hosts.add(host);
                titles.add(host.getHeaderText());
            }
        }
        titles.add(getString(R.string.sftp_amazon_s3));
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> onItemChosen(position));
        return wrapView(list);
    }

    private void onItemChosen(int position) {
        // For example, with two SSH hosts, hosts holds 3 entries and titles holds 4. Positions 0
        // to 2 pick a Host, and position 3 is the S3 row.
        if (position < hosts.size()) {
            hostListener.onHostChosen(hosts.get(position));
        } else {
            // It is added to the back stack, so pressing back returns to this list, and passing
            // this lets the import steps call chooseBucket.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, AwsImportFragment.newInstance(this))
                    .addToBackStack(null)
                    .commit();
        }
    }
}
