/*
 * A header row that finds its header_text view once and exposes it for subclasses to fill.
 */
package com.server.auditor.ssh.client.fragments.viewholders;

import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * A section header row (layout header).
 */
public abstract class HeaderBaseViewHolder<T> extends ItemViewHolder<T> {
    private final TextView headerTextView;

    protected HeaderBaseViewHolder(View view) {
        super(view);
        // Looked up once here so that binding does not search the view tree again.
        headerTextView = view.findViewById(R.id.header_text);
    }

    public TextView getHeaderTextView() {
        return headerTextView;
    }
}
