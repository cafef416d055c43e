package com.server.auditor.ssh.client.fragments.hosts;

/**
 * Taps on the rows of a picker list, each with the row that shows the outcome.
 */
public interface HostPickerCallback {
    void onClick(int position, ItemClickListener listener);

    boolean onItemLongClick(int position, ItemClickListener listener);

    boolean onCheckClick(int position, ItemClickListener listener);
}
