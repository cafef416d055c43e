package com.server.auditor.ssh.client.ssh.terminal.views.recycler;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/** A divider line between the rows of a vertical list. */
public class ListDividerDecoration extends DividerItemDecoration {
    public ListDividerDecoration(Context context) {
        super(context, VERTICAL);
    }
}
