/*
 * Builds the host list for the current level from the database on each resume, group change and
 * search change: at the top level with no search, all groups come first, then the hosts that
 * match. The list lives in hostItems, which the adapter reads by reference, so every rebuild ends
 * with notifyDataSetChanged. The fragment also takes the adapter's row clicks, turning a group tap
 * into navigation and a host tap into a connection, and serves as a selection action-mode
 * callback. Subclasses can change the menu and turn editing off through canSelect.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.HostsActivity;
import com.server.auditor.ssh.client.ssh.TerminalLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The saved hosts: the groups and the hosts outside any group, or the hosts of the opened group,
 * filtered by the search text. A tap on a host connects to it, a long press edits it.
 */
public class HostsBaseFragment extends BaseFragment implements HostPickerCallback, ActionMode.Callback {
    /**
     * Shared with the adapter by reference; only reloadItems rebuilds it.
     */
    protected final List<HostsAdapter.HostGroupItem> hostItems = new ArrayList<>();
    protected HostsAdapter adapter;
    protected RecyclerView recyclerView;
    protected MenuItem searchMenuItem;
    protected final SearchHelper searchHelper = new SearchHelper();
    protected final ActionModeHelper actionModeHelper = new ActionModeHelper();
    private FloatingActionMenu floatingActionMenu;
    /**
     * Null is the top level; otherwise the local id of the opened group.
     */
    private Long groupId;

    /** The search text of the list's search view. */
    protected class SearchHelper implements SearchView.OnQueryTextListener {
        /**
         * Kept lowercased; the empty string matches every host, since every string contains it.
         */
        private String query = "";

        /** Leaving the search shows every host again. */
        public void setSearchActive(boolean active) {
            // Reloads only when there is a query to drop, so closing an empty search costs
            // nothing.
            if (!active && !query.isEmpty()) {
                query = "";
                reloadItems();
            }
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            // Filtering already happens on each change, so submit is left to the search view.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // Lowercased with the same locale filterHosts uses on the host text, so matching
            // ignores case.
            query = text.toLowerCase(Locale.getDefault());
            reloadItems();
            return true;
        }
    }

    /** The list's selection action mode, while one is started. */
    protected static class ActionModeHelper {
        private ActionMode actionMode;

        public boolean isActionModeStarted() {
            return actionMode != null;
        }

        public ActionMode getActionMode() {
            return actionMode;
        }

        public void startActionMode(AppCompatActivity activity, ActionMode.Callback callback) {
            actionMode = activity.startSupportActionMode(callback);
        }

        /** Ends the action mode, if one is started. */
        public void reset() {
            // The field is cleared before finish, so anything that asks during finishing sees no
            // mode started.
            ActionMode mode = actionMode;
            actionMode = null;
            if (mode != null) {
                mode.finish();
            }
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.hosts_title;
    }

    protected int getMenuRes() {
        return R.menu.grid_menu;
    }

    /** Whether hosts can be picked for editing and added here. */
    protected boolean canSelect() {
        // When false, the floating menu is closed and long press no longer opens the editor.
        return true;
    }

    protected FloatingActionMenu getFloatingActionMenu() {
        return floatingActionMenu;
    }

    public void hideFab() {
        // Closes the floating menu without animation.
        floatingActionMenu.close(false);
    }

    /** Shows the hosts of a group, or with null the top level. */
    protected void openGroup(Long groupId) {
        this.groupId = groupId;
        reloadItems();
    }

    /** Back from an opened group to the top level; false at the top level. */
    public boolean closeGroup() {
        // Null means the top level, where there is nothing to close.
        if (groupId == null) {
            return false;
        }
        openGroup(null);
        return true;
    }

    /** The hosts of the current level whose name or address holds the search text. */
    protected List<Host> filterHosts() {
        HostsDBAdapter hostsDBAdapter = AppServices.getInstance().getHostsDBAdapter();
        List<Host> result = new ArrayList<>();
        for (HostDBModel model : hostsDBAdapter.getItemListWhichNotDeleted()) {
            // At the top level only hosts with no group count; inside a group, hosts whose group
            // id equals it by value.
            boolean inLevel = groupId == null ? model.getGroupId() == null : groupId.equals(model.getGroupId());
            Host host = inLevel ? hostsDBAdapter.getApplicationModel(model) : null;
            // Matches against "header address" in lowercase; for example header "Web" and address
            // "db1" give "web db1", which contains "b d". A null header becomes "null".
            if (host != null && (String.valueOf(host.getHeaderText()) + " " + host.getHost())
                    .toLowerCase(Locale.getDefault()).contains(searchHelper.query)) {
                result.add(host);
            }
        }
        return result;
    }

    protected void reloadItems() {
        hostItems.clear();
        // Groups appear only at the top level with no search; a search lists only top-level hosts.
        if (groupId == null && searchHelper.query.isEmpty()) {
            for (GroupDBModel group : AppServices.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted()) {
                hostItems.add(new HostsAdapter.HostGroupItem(group));
            }
        }
        for (Host host : filterHosts()) {
            hostItems.add(new HostsAdapter.HostGroupItem(host));
        }
        // Needed because the adapter holds this same list and is not told of the rebuild
        // otherwise.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hosts_fragment, container, false);
        recyclerView = view.findViewById(R.id.hosts_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new HostsAdapter(hostItems, this);
        recyclerView.setAdapter(adapter);
        floatingActionMenu = view.findViewById(R.id.fab_menu);
        // The buttons are wired only when canSelect, since they cast the activity to
        // HostsActivity.
        if (canSelect()) {
            HostsActivity activity = (HostsActivity) getActivity();
            view.findViewById(R.id.fab_new_host).setOnClickListener(v -> activity.editHost(null));
            view.findViewById(R.id.fab_lan_hosts).setOnClickListener(v -> activity.showLanHosts());
            view.findViewById(R.id.fab_snippets).setOnClickListener(v -> activity.showSnippets());
        } else {
            hideFab();
        }
        return wrapView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so hosts saved in the editor show up on return.
        reloadItems();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuRes(), menu);
        // Any menu returned by getMenuRes must hold an item with id search whose action view is a
        // SearchView.
        searchMenuItem = menu.findItem(R.id.search);
        ((SearchView) searchMenuItem.getActionView()).setOnQueryTextListener(searchHelper);
    }

    @Override
    public void onClick(int position, ItemClickListener listener) {
        HostsAdapter.HostGroupItem item = hostItems.get(position);
        // Type 1 is a group: opening it reloads the list at that level; a host opens a terminal.
        if (item.getViewType() == 1) {
            openGroup(item.group.getIdInDatabase());
        } else {
            TerminalLauncher.connect(getActivity(), item.host);
        }
    }

    @Override
    public boolean onItemLongClick(int position, ItemClickListener listener) {
        HostsAdapter.HostGroupItem item = hostItems.get(position);
        // Returning false leaves group rows and non-editable lists without a long-press action.
        if (!canSelect() || item.getViewType() != 0) {
            return false;
        }
        ((HostsActivity) getActivity()).editHost(item.host.getHostId());
        return true;
    }

    @Override
    public boolean onCheckClick(int position, ItemClickListener listener) {
        // A tap on the check area acts as a plain tap.
        onClick(position, listener);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Lets the action mode start; onPrepareActionMode returns false as it changes nothing.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Whichever way the mode ends, the helper forgets it and every row selection is cleared.
        actionModeHelper.actionMode = null;
        adapter.clearSelections();
    }
}
