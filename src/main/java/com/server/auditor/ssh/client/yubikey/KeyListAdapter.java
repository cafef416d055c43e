/*
 * Shows YubiKey codes in a RecyclerView, one plain TextView per KeyItem with its label and code
 * side by side. A tap on a row hands that item to the listener.
 */
package com.server.auditor.ssh.client.yubikey;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The codes of a YubiKey with several credentials: tapping one answers the prompt with it.
 */
public class KeyListAdapter extends RecyclerView.Adapter<KeyListAdapter.Holder> {
    private final Context context;
    private final ArrayList<KeyItem> items;
    /**
     * May stay null. Taps are then ignored, since the click handler checks for null when the tap
     * happens, not when the row is bound.
     */
    private KeyItemListener listener;

    public KeyListAdapter(Context context, ArrayList<KeyItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(KeyItemListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // The padding values are in raw pixels, not dp.
        row.setPadding(24, 24, 24, 24);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Captured in the click lambda, so a tap reports the item that was bound to that row, even
        // after the row is rebound.
        final KeyItem item = items.get(position);
        ((TextView) holder.itemView).setText(item.getLabel() + "   " + item.getCode());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onKeyClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView row) {
            super(row);
        }
    }
}
