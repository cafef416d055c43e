/*
 * A base item row that looks up its icon, title and subtitle once and routes taps to a
 * HostPickerCallback. A row tap goes to onClick, a long press to onItemLongClick, and an icon tap
 * to onCheckClick. Selection is shown through the row's activated state, set by bind and by the
 * onCheck overloads.
 */
package com.server.auditor.ssh.client.fragments.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.HostPickerCallback;
import com.server.auditor.ssh.client.fragments.hosts.ItemClickListener;

/**
 * An item row (layout hosts_recycler_item: icon, title, subtitle). Taps go to the list's
 * HostPickerCallback with this row, which shows the check state as the row's activated state.
 */
public abstract class ItemBaseViewHolder extends ItemViewHolder implements ItemClickListener {
    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView iconView;

    protected ItemBaseViewHolder(View view, final HostPickerCallback callback) {
        super(view);
        titleView = view.findViewById(R.id.item_title);
        subtitleView = view.findViewById(R.id.item_subtitle);
        iconView = view.findViewById(R.id.item_icon);
        // getAdapterPosition is read at tap time, not at bind time, so the callback gets the row's
        // current position even after items above it move.
        view.setOnClickListener(v -> callback.onClick(getAdapterPosition(), this));
        // Whatever onItemLongClick returns is passed back as the long click result, so returning
        // true consumes the press.
        view.setOnLongClickListener(v -> callback.onItemLongClick(getAdapterPosition(), this));
        iconView.setOnClickListener(v -> callback.onCheckClick(getAdapterPosition(), this));
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    protected abstract void bindItem(Object model, boolean isActive);

    @Override
    public void bind(Object item, boolean isActive) {
        bindItem(item, isActive);
        // This runs after bindItem, so the activated state always follows isActive even if a
        // subclass changed it.
        itemView.setActivated(isActive);
    }

    @Override
    public void onCheck(boolean checked, boolean selectionMode) {
        // selectionMode is not used; the row's activated state simply follows checked.
        itemView.setActivated(checked);
    }

    @Override
    public void onCheck(boolean checked, int animationDelay) {
        // The change waits animationDelay milliseconds on the view's message queue, so 0 applies
        // it on the next pass.
        itemView.postDelayed(() -> itemView.setActivated(checked), animationDelay);
    }
}
