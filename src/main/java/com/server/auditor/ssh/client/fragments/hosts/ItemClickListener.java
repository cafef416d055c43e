package com.server.auditor.ssh.client.fragments.hosts;

/**
 * A list row that shows its check state when its item is selected or deselected.
 */
public interface ItemClickListener {
    void onCheck(boolean checked, boolean selectionMode);

    void onCheck(boolean checked, int animationDelay);
}
