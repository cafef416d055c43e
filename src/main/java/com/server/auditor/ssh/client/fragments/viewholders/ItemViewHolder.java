package com.server.auditor.ssh.client.fragments.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of the app's sectioned lists that shows one item, marked when it is active (selected).
 */
public abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {

    protected ItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item, boolean isActive);
}
