/*
 * Loads a host by the local id in its arguments, or none for a new host, and copies its SSH
 * config, identity, tag links and jump-host chain into fields that the editor views and the
 * pickers opened from here read and write. save validates the form, then writes rows in dependency
 * order: the identity unless it is a visible one, the SSH config pointing at it, the host pointing
 * at the config, then the tag links and the chain keyed by the ids just stored. The back stack is
 * popped only after every write.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.chaining.ChainingHostsAdapter;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.adapters.DBAdapter;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.fragments.dialogs.TagSelectionFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.HostsActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.editors.MoshEditorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a saved host or a new one: address, alias, port, credentials (IdentityEditorLayout), mosh
 * (MoshEditorLayout), tags and jump hosts; Save stores it all with the host's own SSH config. The
 * edited values live in this fragment, so the pickers opened over it find them on return.
 */
public class HostEditorFragment extends BaseFragment {
    /**
     * Argument key; left out for a new host, so onCreate reads the default -1.
     */
    private static final String HOST_ID = "host_id";

    /**
     * Null means a new host; getTitleRes and save both branch on it.
     */
    private HostDBModel model;
    private GroupDBModel group;
    /**
     * The host's own config, or a fresh empty one; save always stores it, as a new row when it has
     * no database id.
     */
    private SshProperties config;
    private Identity identity;
    /**
     * Tags as edited; save reconciles the stored links against this list.
     */
    private final List<TagDBModel> tags = new ArrayList<>();
    /**
     * Jump hosts in list order; newly picked hosts are inserted at the front.
     */
    private final List<Host> chain = new ArrayList<>();

    private EditText addressEdit;
    private EditText aliasEdit;
    private EditText portEdit;
    private IdentityEditorLayout identityEditor;
    private MoshEditorLayout moshEditor;
    private TextView tagsView;

    public static HostEditorFragment newInstance(Long hostId) {
        HostEditorFragment fragment = new HostEditorFragment();
        Bundle args = new Bundle();
        if (hostId != null) {
            args.putLong(HOST_ID, hostId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return model != null ? R.string.edit_host : R.string.new_host;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppServices services = AppServices.getInstance();
        // A null model after this lookup is treated as a new host everywhere below.
        long hostId = getArguments().getLong(HOST_ID, -1);
        model = services.getHostsDBAdapter().getItemByLocalId(hostId);
        Host host = model != null ? services.getHostsDBAdapter().getApplicationModel(model) : null;
        group = host != null ? host.getGroup() : null;
        // A host without its own config starts one; the group's stays the group's.
        config = host != null && model.getSshConfigId() != null ? host.getSshProperties()
                : new SshProperties(null, null, null, null, null, null, null);
        identity = config.getIdentity();
        // A new host has no tag links or chain to load.
        if (model == null) {
            return;
        }
        for (TagHostDBModel link : services.getTagHostDBAdapter().getItemListWhichNotDeleted()) {
            // Scans every live link and keeps the tags of links pointing at this host; a link
            // whose tag cannot be resolved is skipped.
            TagDBModel tag = link.getHostId() == hostId ? services.getTagDBAdapter().getItemByLocalId(link.getTagId()) : null;
            if (tag != null) {
                tags.add(tag);
            }
        }
        // The chain is stored per config, matching saveChain(configId, …) in save.
        ChainingHost chainingHost = services.getChainHostsDBAdapter().getChainHostAppModelByConfigId(config.getDbId());
        if (chainingHost != null) {
            chain.addAll(chainingHost.getHostList());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.host_editor, container, false);
        addressEdit = view.findViewById(R.id.host_address);
        aliasEdit = view.findViewById(R.id.host_alias);
        portEdit = view.findViewById(R.id.host_port);
        if (model != null) {
            addressEdit.setText(model.getAddress());
            aliasEdit.setText(model.getAlias());
        }
        // With no port in the config the field stays blank, and save then leaves the config's port
        // as it is.
        if (config.getPort() != null) {
            portEdit.setText(String.valueOf(config.getPort()));
        }

        identityEditor = view.findViewById(R.id.identity_editor);
        identityEditor.setHost(getFragmentManager(), group);
        // Keeps the identity field in step with edits so it survives as long as the fragment does.
        identityEditor.setIdentityChangedListener(changed -> identity = changed);
        identityEditor.setIdentity(identity, false, false);

        moshEditor = view.findViewById(R.id.mosh_editor);
        moshEditor.setConfig(config);

        tagsView = view.findViewById(R.id.host_tags);
        // The picker writes straight into tags; showTags reads that list each time the view is
        // built.
        tagsView.setOnClickListener(v -> openTagPicker());
        showTags();

        ChainingHostsAdapter chainAdapter = new ChainingHostsAdapter(getActivity());
        // Seeded from the chain field; the add and clear handlers below change both so they stay
        // aligned.
        chainAdapter.replaceHosts(chain);
        RecyclerView chainList = view.findViewById(R.id.chain_hosts);
        chainList.setLayoutManager(new LinearLayoutManager(getActivity()));
        chainList.setAdapter(chainAdapter);
        view.findViewById(R.id.chain_add).setOnClickListener(v -> pickChainHost(chainAdapter));
        view.findViewById(R.id.chain_clear).setOnClickListener(v -> {
            // Both the field and the adapter are cleared, or save would still store the old chain.
            chain.clear();
            chainAdapter.clearHosts();
        });
        view.findViewById(R.id.host_save).setOnClickListener(v -> save());
        return wrapView(view);
    }

    private void showTags() {
        List<String> titles = new ArrayList<>();
        for (TagDBModel tag : tags) {
            titles.add(tag.getTitle());
        }
        // Example: tags "prod" and "web" are joined as "prod, web" and placed into the host_tags
        // string.
        tagsView.setText(getString(R.string.host_tags, TextUtils.join(", ", titles)));
    }

    private void openTagPicker() {
        TagSelectionFragment picker = new TagSelectionFragment();
        picker.showTagPicker(new TagSelectionFragment.TagSelectionListener() {
            @Override
            public void onTagsDeleted(List<TagDBModel> deleted) {
                // Removed here so save does not re-link tags that no longer exist.
                tags.removeAll(deleted);
            }

            @Override
            public void onTagsSelected(List<TagDBModel> selected) {
                // A selection replaces the whole list rather than merging into it.
                tags.clear();
                tags.addAll(selected);
            }
        }, tags);
        ((HostsActivity) getActivity()).show(picker);
    }

    /** Offers the other saved SSH hosts; the one picked becomes the first hop, as the list shows. */
    private void pickChainHost(ChainingHostsAdapter chainAdapter) {
        final List<Host> candidates = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (HostDBModel row : AppServices.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted()) {
            Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(row);
            // Offers every live host except the one being edited, and only hosts that have SSH
            // properties.
            if ((model == null || row.getIdInDatabase() != model.getIdInDatabase()) && host.getSshProperties() != null) {
                candidates.add(host);
                labels.add(host.getHeaderText());
            }
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.host_chain_add)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // candidates and labels are filled together, so the dialog index picks the
                    // matching host.
                    chain.add(0, candidates.get(which));
                    chainAdapter.addHost(candidates.get(which));
                }).show();
    }

    /** Stores a row: a new one, or over the row of the given local id, keeping its server id. */
    private static <T extends BaseDBModel> long store(DBAdapter<T> table, T row, long id) {
        // With no row at that id (for example -1), the row is posted as new; otherwise the local
        // and server ids of the old row are copied onto the new one so the put overwrites it. The
        // id returned is read back from the row after the call.
        T old = table.getItemByLocalId(id);
        if (old == null) {
            new ApiAdapter<>(table).postItem(row);
        } else {
            row.setIdInDatabase(id);
            row.setIdOnServer(old.getIdOnServer());
            new ApiAdapter<>(table).putItem(row);
        }
        return row.getIdInDatabase();
    }

    private void save() {
        String address = addressEdit.getText().toString().trim();
        // An empty address stops the save before anything is written.
        if (address.isEmpty()) {
            addressEdit.setError(getString(R.string.required_field));
            return;
        }
        if (!identityEditor.validateUsernameFormat()) {
            return;
        }
        // A blank port keeps the config's port; a non-numeric one marks the field and returns,
        // still before any row is written.
        if (!TextUtils.isEmpty(portEdit.getText())) {
            try {
                config.setPort(Integer.parseInt(portEdit.getText().toString()));
            } catch (NumberFormatException e) {
                portEdit.setError(getString(R.string.required_field));
                return;
            }
        }
        AppServices services = AppServices.getInstance();
        Identity credentials = identityEditor.getIdentity();
        Long identityId = null;
        // A visible identity is shared and only referenced by its id; any other identity is stored
        // as a hidden row of its own, over the row of its id when that row exists.
        if (credentials != null && credentials.isVisible()) {
            identityId = credentials.getId();
        } else if (credentials != null) {
            identityId = store(services.getIdentityDBAdapter(), new IdentityDBModel(null, credentials.getUsername(),
                    credentials.getPassword(), credentials.getSshKey() != null ? credentials.getSshKey().getIdInDatabase() : null,
                    false), credentials.getId());
        }
        // Mosh settings go into config before the config row is built from it.
        moshEditor.saveToConfig();
        // A config without a database id is passed as -1, so store creates it.
        long configId = store(services.getSshConfigDBAdapter(), new SshConfigDBModel(config, identityId),
                config.getDbId() != null ? config.getDbId() : -1);

        // An existing model is reused so its fields not set here keep their stored values.
        HostDBModel row = model != null ? model : new HostDBModel();
        row.setAddress(address);
        row.setAlias(aliasEdit.getText().toString().trim());
        row.setSshConfigId(configId);
        // A row with no positive local id is stored as new.
        long hostId = store(services.getHostsDBAdapter(), row, row.getIdInDatabase() > 0 ? row.getIdInDatabase() : -1);

        // Reconciles the links: for stored links A and B with tags B and C, A is deleted, B is
        // kept and recorded here, and the loop below posts a link for C.
        List<Long> linked = new ArrayList<>();
        for (TagHostDBModel link : services.getTagHostDBAdapter().getItemListWhichNotDeleted()) {
            if (link.getHostId() == hostId) {
                if (tags.contains(services.getTagDBAdapter().getItemByLocalId(link.getTagId()))) {
                    linked.add(link.getTagId());
                } else {
                    services.getTagHostItemAdapter().deleteItem(link);
                }
            }
        }
        for (TagDBModel tag : tags) {
            if (!linked.contains(tag.getIdInDatabase())) {
                services.getTagHostItemAdapter().postItem(new TagHostDBModel(tag.getIdInDatabase(), hostId));
            }
        }
        // The chain is written under the config id just stored, replacing the stored chain with
        // this list.
        services.getChainHostsDBAdapter().saveChain(configId, chain);
        // Leaves the editor only after all writes have been issued.
        getFragmentManager().popBackStack();
    }
}
