package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.HostsActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionDisconnectEvent;
import com.server.auditor.ssh.client.sftp.fragments.PermissionResultEvent;
import com.server.auditor.ssh.client.sftp.fragments.SftpTabFragment;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs.TerminalTabsPanel;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;
import com.valmenex.terminal.sessions.base.types.SessionType;

import org.greenrobot.eventbus.Subscribe;

/**
 * The terminal screen: the SFTP page, then one tab for each session it was asked to show (the extra
 * "parameter_history", a session id), with the tabs panel below; a tab goes when its session is
 * closed, the screen when its last terminal tab goes. The "terminal style" setting picks the panel's light
 * or dark theme, "prevent sleep" keeps the screen on.
 */
public class TerminalActivity extends AppCompatActivity {

    /** Posted when the SFTP page of the terminal screen is shown. */
    public static class SftpPageShownEvent {
    }

    private TerminalTabManager tabManager;
    private ScrollableViewPager viewPager;
    private TerminalTabsPanel tabsPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean(getString(R.string.settings_key_prevent_sleep), false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        tabManager = new TerminalTabManager(getSupportFragmentManager(), new SftpTabFragment());
        viewPager = findViewById(R.id.terminal_view_pager);
        viewPager.setAdapter(tabManager.getAdapter());
        tabsPanel = new TerminalTabsPanel(this, findViewById(R.id.terminal_tabs_panel));
        tabsPanel.setTabManager(tabManager);
        tabsPanel.applyTheme(preferences.getString(getString(R.string.settings_key_terminal_style), TerminalTabsPanel.MATERIAL_LIGHT));
        tabsPanel.attachScrollableViewPager(viewPager);
        // quick connect: the hosts list, where a tap on a host connects
        tabsPanel.setQuickConnectClickListener(v -> startActivity(new Intent(this, HostsActivity.class)));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabsChanged();
            }
        });
        EventBus.getInstance().register(this);
        showSession(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSession(intent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private void showSession(Intent intent) {
        int sessionId = intent.getIntExtra("parameter_history", -1);
        if (SessionManager.getInstance().getTerminalSession(sessionId) != null) {
            viewPager.setCurrentItem(tabManager.addTab(sessionId));
        }
        if (!tabManager.hasTerminalTabs()) {
            finish();
            return;
        }
        onTabsChanged();
    }

    /**
     * The tabs are built again after any change (TabLayout drops their views), the title follows
     * the current page; the SFTP page's panel titles show only while it is the current page.
     */
    private void onTabsChanged() {
        tabsPanel.refreshTabs();
        setTitle(tabManager.getTabTitle(viewPager.getCurrentItem()));
        findViewById(R.id.tabLayout).setVisibility(tabManager.getTab(viewPager.getCurrentItem()) == null ? View.VISIBLE : View.GONE);
    }

    /** The SFTP page shows its panel titles when it starts, also when it is not the current page. */
    @Subscribe
    public void onSftpPageShown(SftpPageShownEvent event) {
        onTabsChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EventBus.getInstance().post(new PermissionResultEvent(requestCode, permissions, grantResults));
    }

    @Subscribe
    public void onSessionDisconnect(SessionDisconnectEvent event) {
        if (event.sessionType != SessionType.Terminal) {
            return;
        }
        TerminalTab tab = tabManager.removeTab(event.connectionId);
        if (tab == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(tab).commitNowAllowingStateLoss();
        if (!tabManager.hasTerminalTabs()) {
            finish();
        } else {
            onTabsChanged();
        }
    }
}
