/*
 * Shows a list of hosts in a RecyclerView, each row holding an icon picked by the host's OS model
 * type and the host's header text. The RecyclerView callbacks onCreateViewHolder and
 * onBindViewHolder hand off to createHostViewHolder and bindHostViewHolder, which inflate the row
 * layout and read the host at that position from the shared hosts list. The list changes through
 * addHost, clearHosts and replaceHosts, and of these only the first two notify the adapter
 * themselves.
 */
package com.server.auditor.ssh.client.adapters.common.chaining;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class ChainingHostsAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Host> hosts = new ArrayList<>();

    public ChainingHostsAdapter(Context context) {
        this.context = context;
    }

    public ChainingHostsAdapter.HostViewHolder createHostViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.chaining_hosts_list_item, parent, false);
        return new HostViewHolder(v);
    }

    public void clearHosts() {
        // The size is read before clearing, because after the clear it is 0; with 3 hosts this
        // notifies removal of positions 0 to 2.
        int size = hosts.size();
        hosts.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void bindHostViewHolder(HostViewHolder holder, int position) {
        Host host = hosts.get(position);
        Drawable drawable = HostIconFactory.forOsModelType(host.getOsModelType()).getIcon(context);
        holder.hostImage.setImageDrawable(drawable);
        holder.hostText.setText(host.getHeaderText());
    }


    public void addHost(Host host) {
        // Inserting at index 0 puts the newest host first, and every existing row shifts down by
        // one, so the whole data set is reported as changed.
        hosts.add(0, host);
        notifyDataSetChanged();
    }

    public void replaceHosts(List<Host> hostList) {
        hosts.clear();
        hosts.addAll(hostList);
    }

    @Override
    public int getItemCount() {
        return hosts.size();
    }

    /**
     * The id is the position itself, so a host's id changes whenever a host is added ahead of it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHostViewHolder((HostViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHostViewHolder(parent, viewType);
    }


    /**
     * Finds the icon and text views once when the row is created, so binding only sets their
     * content.
     */
    public class HostViewHolder extends RecyclerView.ViewHolder {
        public ImageView hostImage;
        public TextView hostText;

        public HostViewHolder(View v) {
            super(v);
            hostImage = v.findViewById(R.id.hostImageView);
            hostText = v.findViewById(R.id.hostTextView);
        }
    }
}
