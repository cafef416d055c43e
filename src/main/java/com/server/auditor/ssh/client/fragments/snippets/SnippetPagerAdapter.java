/*
 * Pager adapter over a fixed list of fragments given by setPages, with the title "Hosts" for the
 * first page and "Terminals" for any other.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class SnippetPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    /**
     * Filled by setPages; the list's size is the page count.
     */
    private final List<Fragment> pages = new ArrayList<>(2);
    
    SnippetPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    /**
     * Replaces the whole list; the pager fragment calls it before giving the adapter to the
     * ViewPager.
     */
    void setPages(Collection<Fragment> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Hosts" : "Terminals";
    }    
}
