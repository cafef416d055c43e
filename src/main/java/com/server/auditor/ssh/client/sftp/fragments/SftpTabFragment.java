/*
 * Shows the SFTP file panels as a page inside the terminal screen's tab set. It keeps the tab
 * layout visible while it is started and announces that the SFTP page was shown. For its started
 * lifetime it listens on the event bus for permission results, which it passes to the inherited
 * permission handler. It hides the close-all menu item and clears both panel selections when
 * terminals are reset.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.tabs.TabInfo;
import com.server.auditor.ssh.client.utils.EventBus;

import org.greenrobot.eventbus.Subscribe;

public class SftpTabFragment extends SftpFragment implements TabInfo {

    @Override
    public int getTitleResId() {
        return R.string.sftp_files;
    }

    @Override
    protected boolean shouldShowTabs() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts outside SFTP edit mode.
        sftpEditStarted = false;
        // Needed so onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.close_all_sftp);
        item.setVisible(false);
    }

    @Subscribe
    public void onPermissionResult(PermissionResultEvent event) {
        // Permission results arrive as bus events and are replayed into the fragment's own
        // permission callback.
        onRequestPermissionsResult(event.getRequestCode(), event.getPermissions(), event.getGrantResults());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop, so events reach the fragment only
        // while it is started.
        EventBus.getInstance().register(this);
        Activity parent = getActivity();
        View tabLayout = parent.findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);

        // Posted after the tab layout is made visible, so listeners see the page as shown.
        EventBus.getInstance().post(new TerminalActivity.SftpPageShownEvent());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public boolean canScrollPage(int direction) {
        boolean canScrollPage = false;

        // Before the pager exists no horizontal scroll is possible, so the answer stays false.
        if (viewPager != null) {
            canScrollPage = viewPager.canScrollHorizontally(direction);
        }

        return canScrollPage;
    }

    @Override
    public void resetTerminals() {
        // Both panels must exist here; a reset clears whatever is selected in each.
        firstPanelFragment.clearSelection();
        secondPanelFragment.clearSelection();
    }

    @Override
    public void onTabHidden() {

    }
}
