/*
 * Builds one flat row list from the database for the snippet screens: an optional snippets header
 * with the snippet rows, then an optional port knocking header with the knock rows. The same list
 * is handed to SnippetItemsAdapter with this fragment as the click callback. Subclasses supply
 * onClick and the other HostPickerCallback and ActionMode methods, and read rows back by position
 * through getSnippetAt.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostPickerCallback;
import com.server.auditor.ssh.client.fragments.hosts.ItemClickListener;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved snippets, then the saved port knocking sequences, each under a header.
 */
public abstract class SnippetBaseFragment extends BaseFragment implements HostPickerCallback, ActionMode.Callback {
    protected RecyclerView recyclerView;
    private final List<SnippetItemsAdapter.ListItem> items = new ArrayList<>();

    /** The snippet of a row; null for a header or a port knocking row. */
    protected SnippetItem getSnippetAt(int position) {
        // Indexes the same list instance given to the adapter in onCreateView.
        return items.get(position).snippetItem;
    }

    private void loadItems() {
        // Cleared because onCreateView, and with it loadItems, runs again each time the view is
        // recreated.
        items.clear();
        List<SnippetDBModel> snippets = AppServices.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted();
        // A header is added only when its section has rows. For example, two snippets and no
        // knocks give [snippets header, snippet, snippet], with no port knocking header.
        if (!snippets.isEmpty()) {
            items.add(new SnippetItemsAdapter.ListItem(getString(R.string.snippets_title)));
        }
        for (SnippetDBModel snippet : snippets) {
            items.add(new SnippetItemsAdapter.ListItem(snippet.toSnippetItem()));
        }
        List<PortKnockingItem> knocks = AppServices.getInstance().getPortKnockingDBAdapter().getItemListWhichNotDeleted();
        if (!knocks.isEmpty()) {
            items.add(new SnippetItemsAdapter.ListItem(getString(R.string.port_knocking_title)));
        }
        for (PortKnockingItem knock : knocks) {
            items.add(new SnippetItemsAdapter.ListItem(knock));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Loading happens before the adapter is built, so the adapter starts with the full list.
        loadItems();
        recyclerView.setAdapter(new SnippetItemsAdapter(items, this));
        return wrapView(recyclerView);
    }

    @Override
    public boolean onCheckClick(int position, ItemClickListener listener) {
        // A tap on a row's check icon is handled as a plain row tap, and returning true reports it
        // as handled.
        onClick(position, listener);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
