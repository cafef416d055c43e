/*
 * Lists the services found on the local network while the screen is resumed and opens a terminal
 * on the one tapped. Discovery starts in onResume and stops in onPause, so the list only grows
 * while the screen is visible and nothing here removes an entry. Each new service is appended to
 * items and its label to labels at the same time, keeping both lists index-aligned for the base
 * class's tap lookup. A tap builds an unsaved Connection from the service's address, name and
 * type.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.dialogs.BaseListFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ssh.TerminalLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts that announce themselves on the local network (LanHostLoader), found while this screen
 * is shown; a tap connects: telnet to a telnet service, SSH to the others (a workstation on 22).
 */
public class LanHostsFragment extends BaseListFragment<NsdServiceInfo> {
    /**
     * Display strings, index-aligned with items; also the key that stops a service found twice
     * from being listed twice.
     */
    private final List<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private LanHostLoader loader;

    @Override
    public int getTitleRes() {
        return R.string.lan_hosts;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new LanHostLoader(getActivity());
        // Registered in onCreate, before the view exists, so the tap handler built in onCreateView
        // already has it.
        setChoiceListener(this::connect);
    }

    @Override
    protected BaseAdapter createAdapter() {
        // Backed by labels, so notifyDataSetChanged after appending a label shows the new row.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels);
        return adapter;
    }

    @Override
    protected void initViews() {
        super.initViews();
        getEmptyView().setText(R.string.lan_hosts_empty);
    }

    @Override
    public void onResume() {
        super.onResume();
        loader.startDiscovery(new LoggingDiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Label is "name (host:port)"; a service reported again with the same name,
                // address and port yields the same label and is skipped.
                String label = service.getServiceName() + " (" + service.getHost().getHostAddress() + ":"
                        + service.getPort() + ")";
                if (!labels.contains(label)) {
                    items.add(service);
                    labels.add(label);
                    adapter.notifyDataSetChanged();
                    // Needed because the base class set the empty view's visibility only once,
                    // when the list was still empty.
                    getEmptyView().setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onPause() {
        loader.stop();
        super.onPause();
    }

    /**
     * Telnet is chosen when the service type contains "_telnet.", with the advertised port; any
     * other type gets SSH properties; String.valueOf turns a null type into "null", which matches
     * neither check.
     */
    private void connect(NsdServiceInfo service) {
        String type = String.valueOf(service.getServiceType());
        boolean telnet = type.contains("_telnet.");
        // A "_workstation." service gets port 22 in place of its advertised port; for example a
        // workstation announced on port 9 is still connected on 22.
        int port = type.contains("_workstation.") ? 22 : service.getPort();
        TerminalLauncher.connect(getActivity(), new Connection(-1, null, service.getHost().getHostAddress(),
                service.getServiceName(), telnet ? null : new SshProperties(null, port, null, null, null, null, null),
                telnet ? new TelnetProperties(port, null, null, null, null) : null, null));
    }
}
