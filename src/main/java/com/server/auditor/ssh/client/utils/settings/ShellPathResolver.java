package com.server.auditor.ssh.client.utils.settings;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The local shell binary the user set (preference "bash_bin"), else the system shell.
 */
public final class ShellPathResolver {
    public static final String DEFAULT_SHELL = "/system/bin/sh";

    private ShellPathResolver() {
    }

    public static String resolve(Context context, String key) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return TextUtils.isEmpty(path) ? DEFAULT_SHELL : path;
    }
}
