package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A row of the shortcuts list: a key or a divider. */
public class ShortcutViewHolder extends RecyclerView.ViewHolder {
    public ShortcutViewHolder(View itemView) {
        super(itemView);
    }
}
