package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.server.auditor.ssh.client.ssh.terminal.tabs.TabInfo;

/**
 * The terminal screen's pager: a swipe goes to the current page while that page can still scroll
 * that way itself (TabInfo.canScrollPage), and turns the page otherwise.
 */
public class ScrollableViewPager extends ViewPager {

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (getAdapter() instanceof FragmentPagerAdapter && getCurrentItem() < getAdapter().getCount()) {
            Object page = ((FragmentPagerAdapter) getAdapter()).getItem(getCurrentItem());
            if (page instanceof TabInfo && ((TabInfo) page).canScrollPage(-dx)) {
                return true;
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
