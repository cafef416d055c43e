/*
 * A RecyclerView adapter for a mixed list of section headers, snippets and port-knocking entries.
 * Each ListItem holds one of these, and its view type (-1 header, 0 snippet, 1 port knocking)
 * decides which holder is created, how it is bound and how the stable id is built. Snippet and
 * port-knocking holders get the HostPickerCallback for their clicks, and each row's selected state
 * comes from SelectableAdapter.isSelected.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.HostPickerCallback;
import com.server.auditor.ssh.client.fragments.viewholders.HeaderBaseViewHolder;
import com.server.auditor.ssh.client.fragments.viewholders.ItemBaseViewHolder;
import com.server.auditor.ssh.client.fragments.viewholders.ItemViewHolder;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;

public class SnippetItemsAdapter extends SelectableAdapter {
    /**
     * The constructor replaces this list with the caller's list.
     */
    private List<ListItem> items = new ArrayList<>();
    private HostPickerCallback itemListener;
    /**
     * Only stored and returned here; nothing in this adapter reads it.
     */
    private long selectedId;    

    SnippetItemsAdapter(List<ListItem> items, HostPickerCallback itemListener) {
        super();
        this.items = items;
        this.itemListener = itemListener;
        // Stable ids rely on getItemId giving each row a fixed id that no other row shares.
        setHasStableIds(true);
    }

    public long getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    public void bindHolder(ItemViewHolder<ListItem> holder, int i) {
        holder.bind(items.get(i), isSelected(i));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public long getItemId(int position) {
        // -1 is the header view type
        if (getItemViewType(position) == -1) {
            return items.get(position).title.hashCode();
        } else if (getItemViewType(position) == SnippetViewHolder.viewType) {
            // Snippet rows use the snippet's database id as it stands.
            return items.get(position).snippetItem.getId();
        } else {
            // Any type other than header or snippet is treated as port knocking. Its ids are made
            // negative, so they never meet a snippet's database id.
            return -1 - items.get(position).portKnockingItem.getId();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder made by createHolder is an ItemViewHolder of ListItem, so the cast holds
        // for any type it returns.
        bindHolder((ItemViewHolder<ListItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ItemViewHolder<ListItem> createHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemViewHolder<ListItem> holder = null;

        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item,
                parent, false);
        View header = inflater.inflate(R.layout.header, parent, false);
        
        switch (viewType) {
            case -1:
                holder = new HeaderViewHolder(header);
                break;
            case SnippetViewHolder.viewType:
                holder = new SnippetViewHolder(linearLayout, itemListener);
                break;
            case PortKnockingViewHolder.viewType:
                holder = new PortKnockingViewHolder(linearLayout, itemListener);
                break;
            // Unknown view types get no holder.
            default:
                return null;
        }
        return holder;
    }
    
    private static class HeaderViewHolder extends HeaderBaseViewHolder<ListItem> {

        HeaderViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(ListItem item, boolean isActive) {
            getHeaderTextView().setText(item.title);
        }
    } 
    
    private static class SnippetViewHolder extends ItemBaseViewHolder {
        /**
         * Must match the value ListItem.getViewType returns for snippets; as a compile-time
         * constant it can also serve as a case label.
         */
        private static final int viewType = 0;
        
        SnippetViewHolder(View view, HostPickerCallback listener) {
            super(view, listener);
        }
        protected void bindSnippet(ListItem listItem, boolean isActive) {
            SnippetItem item = listItem.snippetItem;
            getTitleView().setText(item.getTitle());
            getSubtitleView().setText(item.getScript());
            
            // When the script equals the title the subtitle is hidden, so a snippet named after
            // its own script shows one line.
            if (item.getScript().equals(item.getTitle())) {
                getSubtitleView().setVisibility(View.GONE);
            } else {
                getSubtitleView().setVisibility(View.VISIBLE);
            }            
            getIconView().setImageResource(R.drawable.ic_snippet_circle);
        }
        @Override
        protected void bindItem(Object model, boolean isActive) {
            bindSnippet((ListItem) model, isActive);
        }
    }
    private static class PortKnockingViewHolder extends ItemBaseViewHolder {
        /**
         * Must match the value ListItem.getViewType returns for port-knocking items.
         */
        private static final int viewType = 1;
        PortKnockingViewHolder(View view, HostPickerCallback listener) {
            super(view, listener);
        }

        /**
         * Example: "22:tcp,,1000:p, 53:UDP" becomes "tcp: 22, pause: 1000ms, udp: 53". Empty or
         * blank entries, and entries without a protocol, are skipped; protocols match
         * case-insensitively.
         */
        private CharSequence formatKnockScript(String script) {
            StringBuilder stringBuilder = new StringBuilder();            
            
            for (String s : script.split(",")) {
                if (!s.trim().isEmpty()) {
                    String[] portAndProtocol = s.split(":");
                    // An entry made only of colons, such as ":", splits into an empty array and is
                    // skipped here.
                    if (portAndProtocol.length <= 0) continue;

                    // The comma is added only before entries that will be appended, so skipped
                    // entries leave no stray separator.
                    if (stringBuilder.length() > 0 && portAndProtocol.length == 2) {
                        stringBuilder.append(", ");
                    }

                    int port;
                    try {
                        port = Integer.parseInt(portAndProtocol[0].trim());
                    } catch (NumberFormatException e) {
                        // A non-numeric port blanks the whole subtitle, as an unknown protocol does.
                        return "";
                    }
                    // Entries with no protocol or with more than one colon append nothing, though
                    // their port must still parse.
                    if (portAndProtocol.length == 2) {
                        String protocol = portAndProtocol[1].trim();

                        if (protocol.equalsIgnoreCase("TCP")) {
                            stringBuilder.append("tcp: ").append(port);
                        } else if (protocol.equalsIgnoreCase("UDP")) {
                            stringBuilder.append("udp: ").append(port);
                        } else if (protocol.equalsIgnoreCase("P")) {
                            stringBuilder.append("pause: ").append(port).append("ms");
                        } else {
                            return "";
                        }
                    }
                }
            }
            // The builder itself is returned as the CharSequence shown in the subtitle.
            return stringBuilder;
        }
        
        protected void bindPortKnocking(ListItem listItem, boolean isActive) {
            PortKnockingItem item = listItem.portKnockingItem;
            getTitleView().setText(item.getTitle());
            

            getSubtitleView().setText(formatKnockScript(item.getScript()));
            getIconView().setImageResource(R.drawable.ic_port_knocking_circle);
        }

        @Override
        protected void bindItem(Object model, boolean isActive) {
            bindPortKnocking((ListItem) model, isActive);
        }
    }

    /**
     * Each constructor sets one payload; getViewType checks the snippet first, then port knocking,
     * and falls back to header.
     */
    public static class ListItem {
        PortKnockingItem portKnockingItem;
        SnippetItem snippetItem;
        String title;

        public ListItem(String title) {
            this.title = title;
        }

        public ListItem(SnippetItem item) {
            snippetItem = item;
        }

        public ListItem(PortKnockingItem portKnockingItem) {
            this.portKnockingItem = portKnockingItem;
        }

        public int getViewType() {
            if (snippetItem != null) {
                return SnippetViewHolder.viewType;
            }
            if (portKnockingItem != null) {
                return PortKnockingViewHolder.viewType;
            }
            return -1;
        }

        /**
         * Items are equal when their view types match and their payloads are equal; headers
         * compare titles through String.valueOf, so two null titles count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ListItem)) {
                return false;
            }
            ListItem that = (ListItem)obj;
            return this.getViewType() == that.getViewType()
                    && ((snippetItem != null && snippetItem.equals(that.snippetItem))
                    || (portKnockingItem != null && portKnockingItem.equals(that.portKnockingItem))
                    || (getViewType() == -1 && String.valueOf(title).equals(String.valueOf(that.title))));
        }

        @Override
        public int hashCode() {
            // Uses the same field equals compares, so equal items hash alike.
            return snippetItem != null ? snippetItem.hashCode()
                    : portKnockingItem != null ? portKnockingItem.hashCode() : String.valueOf(title).hashCode();
        }
    }
}
