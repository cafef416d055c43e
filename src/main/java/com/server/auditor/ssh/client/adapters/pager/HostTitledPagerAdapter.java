/*
 * Supplies a ViewPager with the fragments from a list given through setFragments, and titles each
 * page from the SFTP connection of that page's fragment. The page count follows the list's size,
 * and setFragments swaps in the given list by reference.
 */
package com.server.auditor.ssh.client.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.server.auditor.ssh.client.sftp.AbstractSftpClient;
import com.server.auditor.ssh.client.sftp.fragments.SftpBrowserFragment;

import java.util.ArrayList;
import java.util.List;

public class HostTitledPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>(2);

    public HostTitledPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


    /**
     * Positions 0 and 1 must hold SftpBrowserFragment instances, or the cast throws. The title
     * prefers the connection alias, then the connection host when the alias is empty, then the
     * client's host name when there is no connection. It stays "LOCAL" when the client is null and
     * for any other position.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title = "LOCAL";
        switch (position) {
            case 0:
            case 1:
                SftpBrowserFragment browserFragment = (SftpBrowserFragment) fragments.get(position);
                AbstractSftpClient sftpClient = browserFragment.getSftpClient();
                if (sftpClient != null && sftpClient.getConnection() != null) {
                    title = !TextUtils.isEmpty(sftpClient.getConnection().getAlias()) ?
                            sftpClient.getConnection().getAlias() : sftpClient.getConnection().getHost();
                } else if (sftpClient != null) {
                    title = sftpClient.getHostName();
                }

                break;
            default:
                title = "LOCAL";

        }
        return title;
    }
}
