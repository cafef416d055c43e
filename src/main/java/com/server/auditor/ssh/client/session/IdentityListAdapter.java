/*
 * Loads the identities once, in the constructor, and binds each position to a plain text row, with
 * SelectableAdapter's isSelected picking the background. A click reports the row's current adapter
 * position to the listener, which reads the identity back through getIdentity.
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved identities (visible ones, not deleted) to pick from on the username prompt; the
 * selected row is drawn in the accent colour.
 */
class IdentityListAdapter extends SelectableAdapter<IdentityListAdapter.Holder> {

    interface IdentityClickListener {
        void onIdentityClick(int position);
    }

    private final Context context;
    private final IdentityClickListener listener;
    private final List<Identity> identities = new ArrayList<>();

    IdentityListAdapter(Context context, IdentityClickListener listener) {
        this.context = context;
        this.listener = listener;
        // The list is fixed here, so identities added or changed later appear only in a new
        // adapter.
        for (IdentityDBModel model : AppServices.getInstance().getIdentityDBAdapter().getItemList("is_visible=1 AND status!=2")) {
            identities.add(model.toIdentity());
        }
    }

    Identity getIdentity(int position) {
        return identities.get(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are bare TextViews made in code with 24 px padding on every side; no layout is
        // inflated.
        TextView row = new TextView(context);
        row.setPadding(24, 24, 24, 24);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        Identity identity = identities.get(position);
        TextView row = (TextView) holder.itemView;
        // A null title falls back to the username; an empty title is shown as it is.
        row.setText(identity.getTitle() != null ? identity.getTitle() : identity.getUsername());
        // Colour 0 is transparent, clearing the accent that a recycled row may still carry.
        row.setBackgroundColor(isSelected(position) ? ContextCompat.getColor(context, R.color.accent) : 0);
        // The position is read at click time, since rows can move after binding; it may be
        // RecyclerView.NO_POSITION while a row is being removed.
        row.setOnClickListener(v -> listener.onIdentityClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return identities.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView row) {
            super(row);
        }
    }
}
