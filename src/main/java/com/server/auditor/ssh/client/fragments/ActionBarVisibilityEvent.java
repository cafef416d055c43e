package com.server.auditor.ssh.client.fragments;

/**
 * Posted by a screen that wants the action bar hidden (false) while it is shown, and back (true).
 */
public class ActionBarVisibilityEvent {
    public final boolean visible;

    public ActionBarVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
