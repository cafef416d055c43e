/*
 * Runs the two-panel file browser: each panel is created with its own PanelListener, is first
 * connected to the local device, and is reconnected to whatever host or bucket its picker returns.
 * Connection results come back through PanelListener, which disconnects the panel's old client,
 * records the new one as firstClient or secondClient and as activeClient, and opens its home
 * folder. openSftpInTab reads activeClient (or the chosen panel's client) to open a terminal tab
 * that runs a command on that host. All panels share one SftpManager and one SftpOptionsHelper.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.pager.HostTitledPagerAdapter;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;
import com.server.auditor.ssh.client.fragments.picker.host.HostChooserDialog;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.AbstractSftpClient;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;
import com.server.auditor.ssh.client.sftp.SftpManager;
import com.server.auditor.ssh.client.sftp.SftpOptionsHelper;
import com.server.auditor.ssh.client.ssh.TerminalLauncher;
import com.server.auditor.ssh.client.utils.PermissionUtils;

import java.net.URI;
import java.util.Arrays;

/**
 * The file browser: two panels in a pager, titled by what they show. Each starts on this device
 * and then shows what its host picker returns, a saved host over SFTP or an S3 bucket; items are
 * sent from one panel to the other. SftpTabFragment is this screen as a terminal tab.
 */
public class SftpFragment extends BaseContainerFragment {
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the storage
     * request made in onCreate.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 3;

    /**
     * Set to true by openSftpInTab once a command tab has been opened; it is protected so
     * subclasses can read it.
     */
    protected boolean sftpEditStarted;
    /**
     * The client openSftpInTab works on. Each successful connection makes its client active, and
     * openSftpInTab can switch it to either panel's client.
     */
    protected AbstractSftpClient activeClient;
    protected AbstractSftpClient firstClient;
    protected AbstractSftpClient secondClient;
    protected ViewPager viewPager;
    protected SftpBrowserFragment firstPanelFragment;
    protected SftpBrowserFragment secondPanelFragment;

    private SftpManager sftpManager;
    private HostTitledPagerAdapter pagerAdapter;
    /**
     * One helper is handed to both panels by createPanel.
     */
    private final SftpOptionsHelper optionsHelper = new SftpOptionsHelper();

    /** An S3 bucket, the keys that reach it and its region. */
    public static class S3Connection {
        private final String accessKey;
        private final String secretKey;
        private final Bucket bucket;
        private final String location;

        public S3Connection(String accessKey, String secretKey, Bucket bucket, String location) {
            this.accessKey = accessKey;
            this.secretKey = secretKey;
            this.bucket = bucket;
            this.location = location;
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public Bucket getBucket() {
            return bucket;
        }

        public String getLocation() {
            return location;
        }
    }

    /** Whether the activity's tab row shows the panels' titles. */
    protected boolean shouldShowTabs() {
        // Subclasses can override this to keep the panels' titles out of the activity's tab row.
        return true;
    }

    /**
     * Runs a command (an editor on a file) in a new terminal tab on the host of panel 0 or 1, from
     * the Files screen and from the terminal screen's file page alike.
     */
    public void openSftpInTab(String command, int panelIndex) {
        // Index 0 picks the first panel and 1 the second. Any other value keeps the current
        // activeClient.
        switch (panelIndex) {
            case 0:
                activeClient = firstClient;
                break;
            case 1:
                activeClient = secondClient;
                break;
        }
        Connection connection = activeClient.getConnection();

        ActiveConnection connectionToRestore = null;

        // The first open session whose host id equals this connection's id is reused, so the tab
        // gets that session's settings rather than the saved host's.
        for (ActiveConnection active : SessionManager.getInstance().getActiveConnections()) {
            if (active.getHostId() != null) {
                if (active.getHostId().equals(connection.getId())) {
                    connectionToRestore = active;
                    break;
                }
            }
        }

        // Either way a clone is edited below, so neither the open session nor the panel's
        // connection gets the snippet and flags.
        if (connectionToRestore != null) {
            connection = connectionToRestore.cloneConnection();
        } else {
            connection = connection.cloneConnection();
        }
        // The snippet runs the command once the session starts.
        SnippetItem snippet = new SnippetItem(command, -1L);

        // A connection with no SSH properties gets no startup snippet, but still gets the title
        // and edit flags.
        if (connection.getSshProperties() != null) {
            connection.getSshProperties().setStartupSnippet(snippet);
        }

        connection.setSftpCommand(formatTabTitle(command));
        connection.setSftpEdit(true);
        connection.setQuickSftpEdit(true);

        sftpEditStarted = true;

        TerminalLauncher.openTerminal(getActivity(), connection);
    }

    public SftpBrowserFragment getPanel(int index) {
        // Any index other than 0 gives the second panel.
        return index == 0 ? firstPanelFragment : secondPanelFragment;
    }

    public int indexOf(SftpBrowserFragment panel) {
        // Any panel that is not the first, including null, reports index 1.
        return panel == firstPanelFragment ? 0 : 1;
    }

    /** The panel's session dropped (error 66): it connects again. */
    public void onConnectionChanged(SftpBrowserFragment panel, Connection connection) {
        // A null connection is ignored, and the panel keeps its current state.
        if (connection != null) {
            connect(panel, connection);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        sftpManager = new SftpManager(getActivity());
        // The answer to this request arrives in onRequestPermissionsResult.
        if (!PermissionUtils.hasStoragePermission(getActivity())) {
            PermissionUtils.requestStoragePermission(this, STORAGE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close_all_sftp) {
            sftpManager.closeSessions(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sftp_fragment, container, false);
        firstPanelFragment = createPanel();
        secondPanelFragment = createPanel();
        // Each panel starts on this device once its view is there.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                // A panel that already has a client keeps it when its view is recreated; only a
                // panel without one is sent to the local device. The false argument limits this to
                // direct child fragments.
                if (f instanceof SftpBrowserFragment && ((SftpBrowserFragment) f).getSftpClient() == null) {
                    connect((SftpBrowserFragment) f, SftpManager.localConnection);
                }
            }
        }, false);
        pagerAdapter = new HostTitledPagerAdapter(getChildFragmentManager());
        pagerAdapter.setFragments(Arrays.<Fragment>asList(firstPanelFragment, secondPanelFragment));
        viewPager = view.findViewById(R.id.sftp_view_pager);
        viewPager.setAdapter(pagerAdapter);
        if (shouldShowTabs()) {
            ((TabLayout) getActivity().findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. An empty result array, which is what a cancelled
        // request returns, changes nothing.
        if (requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            for (SftpBrowserFragment panel : new SftpBrowserFragment[]{firstPanelFragment, secondPanelFragment}) {
                // Each panel's hidden mode is set again to its current value once storage access
                // is granted.
                panel.setHiddenMode(panel.getHiddenMode());
            }
        }
    }

    private SftpBrowserFragment createPanel() {
        SftpBrowserFragment panel = new SftpBrowserFragment();
        // Every panel gets its own PanelListener, so a host picked in it reconnects that same
        // panel.
        panel.setHostChosenListener(new PanelListener(panel));
        panel.setFileOptionsHelper(optionsHelper);
        // The terminal page's panels put paths and scripts into its terminals.
        panel.setInTerminal(this instanceof SftpTabFragment);
        return panel;
    }

    /** A terminal open on the same host takes the paths and scripts the panel puts. */
    private void connect(SftpBrowserFragment panel, Connection connection) {
        // By default the connection's own id is passed as the session id. The loop replaces it
        // with the id of an open session on the same host, and the last match wins.
        long sessionId = connection.getId();
        for (ActiveConnection open : SessionManager.getInstance().getActiveConnections()) {
            if (open.getHostId() != null && open.getHostId().equals(connection.getHostId())) {
                sessionId = open.getId();
            }
        }
        panel.showConnectionProgress(connection.getUri(), connection.getId(), null, false);
        // A new listener is made for each connect, bound to this panel, so results reach the right
        // panel even if both connect at once.
        sftpManager.connect(connection, sessionId, new PanelListener(panel));
    }

    /** What a panel's picker chose, and how connecting to it went. */
    private final class PanelListener implements HostChooserDialog.HostChosenListener,
            HostChooserDialog.OnBucketChosenListener, SftpConnectionListener {
        private final SftpBrowserFragment panel;

        PanelListener(SftpBrowserFragment panel) {
            this.panel = panel;
        }

        @Override
        public void onHostChosen(Host host) {
            connect(panel, host);
        }

        @Override
        public void onBucketChosen(HostBucketWrapper bucket) {
            S3Connection s3 = bucket.getConnection();
            panel.showConnectionProgress(URI.create("s3://" + s3.getBucket().getName()), 0, null, false);
            sftpManager.connectS3(new BasicAWSCredentials(s3.getAccessKey(), s3.getSecretKey()), s3.getBucket(), this);
        }

        @Override
        public void onConnected(AbstractSftpClient client) {
            // The previous client is disconnected before it is replaced; the first connection of a
            // panel has none.
            AbstractSftpClient old = panel.getSftpClient();
            if (old != null) {
                old.disconnect();
            }
            // The panel's identity decides which slot the client fills. Any panel that is not the
            // first is treated as the second.
            if (panel == firstPanelFragment) {
                firstClient = client;
            } else {
                secondClient = client;
            }
            activeClient = client;
            panel.setSftpClient(client);
            // The home folder seeds the panel's history; then its current folder is listed.
            client.goHome();
            // Asks the pager to read its panels again after a client changed.
            pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void onConnectionFailed(String message) {
            panel.dismissConnectionProgress();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDisconnected() {
            panel.dismissConnectionProgress();
        }
    }

    private String formatTabTitle(String name) {
        StringBuilder builder = new StringBuilder();
        // Builds a short tab title as the command word plus the last path segment. For example,
        // "vim /etc/hosts; exit" loses "; exit", splits into "vim" and "/etc/hosts", and the
        // path's last part gives "vim hosts".
        String command = name.replace("; exit", "");
        String[] split = command.split(" ");
        String cmd = split[0];
        String[] pathSplit = split[1].split("/");
        builder.append(cmd);
        builder.append(" ");
        builder.append(pathSplit[pathSplit.length - 1]);
        return builder.toString();
    }
}
