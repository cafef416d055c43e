/*
 * Supplies one terminal page for the pager. The session id is kept in the fragment arguments,
 * which Android keeps when it re-creates the fragment. Each time the view is built, the session
 * and its live connection are looked up again in SessionManager. The settings are then read
 * through SshSessionOptions and handed to a new TerminalView before the session is attached.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.options.SshSessionOptions;
import com.server.auditor.ssh.client.ssh.terminal.tabs.TabInfo;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

/**
 * A terminal screen page: the library's TerminalView on one session (argument "session_id"), with
 * the terminal settings' font, font size, bell and key mapping.
 */
public class TerminalTab extends Fragment implements TabInfo {

    private TerminalView terminalView;

    /**
     * getSessionId reads only the arguments, so a tab made with the plain constructor has no id to
     * read.
     */
    public static TerminalTab newInstance(int sessionId) {
        Bundle args = new Bundle();
        args.putInt("session_id", sessionId);
        TerminalTab tab = new TerminalTab();
        tab.setArguments(args);
        return tab;
    }

    public int getSessionId() {
        return getArguments().getInt("session_id");
    }

    /** The session's live connection (its id is the session id), null once the session is closed. */
    public ActiveConnection getConnection() {
        // This is also passed to SshSessionOptions, so a connection's own colour scheme wins over
        // the global one.
        return SessionManager.getInstance().getActiveConnection(getSessionId());
    }

    public TerminalView getTerminalView() {
        return terminalView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view on every call. If the session is already gone, the empty view is still
        // returned so the pager has a page to show.
        terminalView = new TerminalView(getActivity());
        TerminalSession session = SessionManager.getInstance().getTerminalSession(getSessionId());
        if (session != null) {
            SshSessionOptions options = new SshSessionOptions(PreferenceManager.getDefaultSharedPreferences(getActivity()),
                    getActivity().getAssets(), getConnection(), getResources().getDisplayMetrics().scaledDensity);
            // Already in pixels: the default size 8 with scaledDensity 2.0 gives 16.
            terminalView.setTextSize(options.getFontSize());
            // The font setting is a path inside the app's assets, loaded from there.
            terminalView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), options.getFontFamily()));
            terminalView.setBell(options.getBellVibration(), options.getBellSound());
            terminalView.setKeyMapping(options.getKeyMapping());
            terminalView.attachSession(session);
        }
        return terminalView;
    }

    @Override
    public int getTitleResId() {
        // Shown only when the tab has no live connection; otherwise TerminalTabManager shows the
        // connection's header text.
        return R.string.terminal_tab_title;
    }
}
