/*
 * Supplies a ViewPager with pages from a TabInfo list given through setTabs, and titles each page
 * with the string resource that its TabInfo names, looked up through the application context.
 */
package com.server.auditor.ssh.client.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.tabs.TabInfo;

import java.util.ArrayList;
import java.util.List;

public class ResourceTitledPagerAdapter extends FragmentPagerAdapter {
    private List<TabInfo> tabs = new ArrayList<>(2);

    public ResourceTitledPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Each TabInfo in the list must also be a Fragment, or this cast throws
        // ClassCastException.
        return (Fragment) tabs.get(i);
    }

    public void setTabs(List<TabInfo> tabs) {
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return TermiusApplication.getContext().getResources().getString(tabs.get(position).getTitleResId());
    }
}
