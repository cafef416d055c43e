package com.server.auditor.ssh.client.resources;

import com.server.auditor.ssh.client.R;

/**
 * The declared attributes of the app's own views (res/values/attrs_hosts.xml).
 */
public final class Styleable {
    /** Index 0: the key row is shown; index 1: the identity attach/detach buttons are shown. */
    public static final int[] IdentityEditorLayout = R.styleable.IdentityEditorLayout;

    private Styleable() {
    }
}
