package com.server.auditor.ssh.client.ssh.terminal;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.server.auditor.ssh.client.adapters.pager.ResourceTitledPagerAdapter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.ssh.terminal.tabs.TabInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the terminal screen, in order, and their pager adapter. A terminal tab is known by
 * its session id, so closing one tab moves the others without mixing up their pages.
 */
public class TerminalTabManager {
    private final List<TabInfo> tabs = new ArrayList<>();
    private final ResourceTitledPagerAdapter adapter;

    /** The first page is the one given (the SFTP page), the terminal tabs follow. */
    public TerminalTabManager(FragmentManager fragmentManager, TabInfo firstPage) {
        tabs.add(firstPage);
        adapter = new ResourceTitledPagerAdapter(fragmentManager) {
            @Override
            public long getItemId(int position) {
                TerminalTab tab = getTab(position);
                return tab != null ? tab.getSessionId() : -1 - position;
            }

            @Override
            public int getItemPosition(Object object) {
                int position = tabs.indexOf(object);
                return position >= 0 ? position : PagerAdapter.POSITION_NONE;
            }
        };
        adapter.setTabs(tabs);
    }

    public ResourceTitledPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCount() {
        return tabs.size();
    }

    public boolean hasTerminalTabs() {
        for (TabInfo tab : tabs) {
            if (tab instanceof TerminalTab) {
                return true;
            }
        }
        return false;
    }

    /** The terminal tab at the position, null for another page or a position out of range. */
    public TerminalTab getTab(int position) {
        TabInfo tab = position >= 0 && position < tabs.size() ? tabs.get(position) : null;
        return tab instanceof TerminalTab ? (TerminalTab) tab : null;
    }

    /**
     * A terminal tab shows its connection's alias, else its host; another page its own title. A
     * position past the last page (the tab strip is rebuilt only after the pager) has none.
     */
    public String getTabTitle(int position) {
        if (position >= tabs.size()) {
            return "";
        }
        TerminalTab tab = getTab(position);
        ActiveConnection connection = tab != null ? tab.getConnection() : null;
        return connection != null ? connection.getHeaderText() : String.valueOf(adapter.getPageTitle(position));
    }

    public int indexOf(int sessionId) {
        for (int i = 0; i < tabs.size(); i++) {
            TerminalTab tab = getTab(i);
            if (tab != null && tab.getSessionId() == sessionId) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the session's tab, added at the end if there is none. */
    public int addTab(int sessionId) {
        int position = indexOf(sessionId);
        if (position < 0) {
            tabs.add(TerminalTab.newInstance(sessionId));
            adapter.notifyDataSetChanged();
            position = tabs.size() - 1;
        }
        return position;
    }

    /** Removes the session's tab; returns it, or null if there was none. */
    public TerminalTab removeTab(int sessionId) {
        int position = indexOf(sessionId);
        if (position < 0) {
            return null;
        }
        TerminalTab tab = (TerminalTab) tabs.remove(position);
        adapter.notifyDataSetChanged();
        return tab;
    }
}
