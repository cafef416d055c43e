/*
 * Adapts a list of HostGroupItem rows, held by reference, to a RecyclerView: the owner edits the
 * list and calls notifyDataSetChanged. Hosts and groups share one row layout, and the holder fills
 * title, subtitle and icon by kind. Each bind passes the row's selection state from
 * SelectableAdapter, and every holder receives the same HostPickerCallback for its clicks.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.viewholders.ItemBaseViewHolder;
import com.server.auditor.ssh.client.fragments.viewholders.ItemViewHolder;
import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;

import java.util.List;

/**
 * The rows of a hosts list: groups and hosts, selectable.
 */
public class HostsAdapter extends SelectableAdapter<ItemViewHolder<HostsAdapter.HostGroupItem>> {

    /** A row: a host (view type 0) or a group (1). */
    public static class HostGroupItem {
        /**
         * Exactly one of host and group is set, as each constructor fixes the other to null.
         */
        public final Host host;
        public final GroupDBModel group;

        public HostGroupItem(Host host) {
            this.host = host;
            this.group = null;
        }

        public HostGroupItem(GroupDBModel group) {
            this.host = null;
            this.group = group;
        }

        /**
         * Derived from which field is set; HostsBaseFragment uses it to tell a host row from a
         * group row.
         */
        public int getViewType() {
            return host != null ? 0 : 1;
        }
    }

    private final List<HostGroupItem> items;
    private final HostPickerCallback callback;
    /**
     * Stored for callers to query; binding does not read it.
     */
    private boolean selectionMode;

    public HostsAdapter(List<HostGroupItem> items, HostPickerCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder<HostGroupItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is not used, so hosts and groups share the same layout and holder.
        return new HostViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hosts_recycler_item, parent, false), callback);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<HostGroupItem> holder, int position) {
        // Selection state comes from the position, so it must match the order of items.
        holder.bind(items.get(position), isSelected(position));
    }

    private static class HostViewHolder extends ItemBaseViewHolder {
        HostViewHolder(View view, HostPickerCallback callback) {
            super(view, callback);
        }

        @Override
        protected void bindItem(Object model, boolean isActive) {
            // Safe cast only because this adapter binds nothing but HostGroupItem rows.
            HostGroupItem item = (HostGroupItem) model;
            if (item.host != null) {
                getTitleView().setText(item.host.getHeaderText());
                // The subtitle is the name of the host's type enum constant.
                getSubtitleView().setText(item.host.getType().name());
                getIconView().setImageDrawable(HostIconFactory.forOsModelType(item.host.getOsModelType())
                        .getIcon(itemView.getContext()));
            } else {
                getTitleView().setText(item.group.getTitle());
                // Cleared for groups so a recycled row does not keep a host's subtitle.
                getSubtitleView().setText("");
                // Groups get the NO_HOST icon since they have no operating system to show.
                getIconView().setImageDrawable(HostIconFactory.NO_HOST.getIcon(itemView.getContext()));
            }
        }
    }
}
