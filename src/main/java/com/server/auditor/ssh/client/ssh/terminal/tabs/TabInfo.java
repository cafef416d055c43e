package com.server.auditor.ssh.client.ssh.terminal.tabs;

/**
 * A page of the terminal screen (a support Fragment): a terminal tab or the SFTP page.
 */
public interface TabInfo {

    /** The page title, a string resource. */
    int getTitleResId();

    /** Whether the page itself scrolls horizontally in the direction, so the tab pager leaves the swipe to it. */
    default boolean canScrollPage(int direction) {
        return false;
    }

    default void resetTerminals() {
    }

    /** Called when another page is selected instead of this one. */
    default void onTabHidden() {
    }
}
