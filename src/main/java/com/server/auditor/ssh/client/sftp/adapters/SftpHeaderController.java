/*
 * Drives the SFTP panel's header: a title made of the host alias and path with a host icon, a
 * popup action menu, and a search row that filters the file adapter. The switch row and the search
 * row share one place, and showSwitchHeader() and showSearchField() flip which one is visible.
 * Menu choices go either to the SftpFileListener (copy path, new folder, script, put, sort change)
 * or straight to the AbstractSftpClient for back, forward, home and root navigation. The owner
 * must call setAdapter() before the search field gets focus or text. The owner must also keep
 * setCurrentPath() and setDirectories() up to date, because the title and the home/root menu
 * entries read those fields.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.valmenex.terminal.transport.files.listing.ListingOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.fragments.picker.host.HostPickerHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.AbstractSftpClient;
import com.server.auditor.ssh.client.sftp.SftpFileListener;

import java.io.File;

public class SftpHeaderController {

    private ViewGroup rootView;
    private LinearLayout switchHeader, searchHeader;
    private ImageView menuButton;
    /**
     * Read on every menu click and title refresh, so a session passed to setSftpSession() takes
     * effect at once.
     */
    private AbstractSftpClient sftpSession;
    private SftpFileListener browser;
    private Context context;
    /**
     * Used for the title, copy path and new folder. The home/root menu entries read currentDir
     * instead, which is set separately through setDirectories().
     */
    private String currentPath;
    private HostPickerHelper titleLabel;
    private SftpFilesAdapter adapter;
    /**
     * Each value combines a sort key (Abc or Size) with a hidden-files flag; the menu changes only
     * the sort key.
     */
    private ListingOptions sortMode;
    private String currentDir, homeDir;

    public SftpHeaderController(Context context, ViewGroup rootView, HostPickerHelper titleLabel, SftpFileListener browser, AbstractSftpClient session) {
        this.titleLabel = titleLabel;
        this.rootView = rootView;
        this.browser = browser;
        this.context = context;
        sftpSession = session;
        // Starts in the hidden-files mode the panel lists with.
        sortMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_hidden_settings", true)
                ? ListingOptions.Abc_show : ListingOptions.Abc_hide;
        // currentPath is still null here, so the title is refreshed again once setCurrentPath() is
        // called.
        initViews();
    }

    /**
     * Item ids match the ones added in setupMenuButton(). Every click, including an unknown id, is
     * reported as handled.
     */
    private void bindMenuItems(PopupMenu menu) {
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids match the ones added in setupMenuButton()
                switch (item.getItemId()) {
                    case 0:
                        // Passes the current path with a trailing slash, for example "/var/log"
                        // becomes "/var/log/".
                        browser.onCopyName(new TerminalTransport(currentPath + "/", "", 0L, true, 0));
                        break;
                    case 1:
                        browser.onNewFolder(currentPath);
                        break;
                    case 2:
                        showSearchField();
                        break;
                    case 3:
                        browser.onRunScript("");
                        break;
                    case 4:
                        // Swaps the sort key and keeps the hidden flag, for example Abc_hide
                        // becomes Size_hide and Size_hide becomes Abc_hide. The listener then
                        // receives the new mode.
                        switch (sortMode) {
                            case Abc_hide:
                                sortMode = ListingOptions.Size_hide;
                                break;
                            case Abc_show:
                                sortMode = ListingOptions.Size_show;
                                break;
                            case Size_show:
                                sortMode = ListingOptions.Abc_show;
                                break;
                            case Size_hide:
                                sortMode = ListingOptions.Abc_hide;
                                break;
                        }
                        browser.onHiddenModeChanged(sortMode);
                        break;
                    case 5:
                        browser.onPutPath("");
                        break;
                    case 6:
                        sftpSession.goBack();
                        break;
                    case 7:
                        sftpSession.goForward();
                        break;
                    case 8:
                        sftpSession.navigateTo(homeDir);
                        break;
                    case 9:
                        sftpSession.navigateTo(File.separator);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Both header rows must be looked up before showSwitchHeader() and setupSearchField(), which
     * use them.
     */
    private void initViews() {
        switchHeader = (LinearLayout) rootView.findViewById(R.id.switch_host_sftp_header_lin_lay);
        searchHeader = (LinearLayout) rootView.findViewById(R.id.search_sftp_header_lin_lay);
        updateTitle();
        menuButton = (ImageView) rootView.findViewById(R.id.buttonActionMenuHeader);
        showSwitchHeader();
        setupMenuButton();
        setupSearchField();
    }

    private void setupMenuButton() {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is rebuilt on each click, so its entries reflect the session's history,
                // the current sort and the current directories at that moment.
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, context.getString(R.string.search));
                popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, context.getString(R.string.new_dir_menu));
                // The label names the other sort order, because item 4 switches to it.
                switch (sortMode) {
                    case Abc_hide:
                    case Abc_show:
                        popupMenu.getMenu().add(Menu.NONE, 4, Menu.NONE, context.getString(R.string.sort_size_menu));
                        break;
                    case Size_show:
                    case Size_hide:
                        popupMenu.getMenu().add(Menu.NONE, 4, Menu.NONE, context.getString(R.string.sort_alpha_beta_menu));
                        break;
                }
                // With no terminal session, or when hosted by the drawer activity, only "copy path"
                // is offered. Otherwise "put" and "script" are offered.
                if (sftpSession.getTerminalSession() == null || context instanceof SshNavigationDrawerActivity) {
                    popupMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, context.getString(R.string.copy_path_menu));
                } else {
                    popupMenu.getMenu().add(Menu.NONE, 5, Menu.NONE, context.getString(R.string.put));
                    popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, context.getString(R.string.script));
                }
                if (sftpSession.hasBack()) {
                    popupMenu.getMenu().add(Menu.NONE, 6, Menu.NONE, R.string.backward_sftp);
                }
                if (sftpSession.hasForward()) {
                    popupMenu.getMenu().add(Menu.NONE, 7, Menu.NONE, R.string.forward_sftp);
                }
                // With no known current directory, neither entry is shown. Otherwise root is
                // hidden at "/" and home is hidden at homeDir. For example, with currentDir and
                // homeDir both "/home/user", only the root entry appears.
                if (!TextUtils.isEmpty(currentDir)) {
                    boolean rootSftpPath = currentDir.equals(File.separator);
                    boolean atHomeSftpDir = currentDir.equals(homeDir);
                    if (!rootSftpPath) {
                        popupMenu.getMenu().add(Menu.NONE, 9, Menu.NONE, R.string.root_sftp);
                    }
                    if (!atHomeSftpDir) {
                        popupMenu.getMenu().add(Menu.NONE, 8, Menu.NONE, R.string.home_sftp);
                    }
                }
                popupMenu.show();
                bindMenuItems(popupMenu);
            }
        });
    }

    private void setupSearchField() {
        final EditText pathEditText = (EditText) searchHeader.findViewById(R.id.path_editText);
        // Gaining focus takes the full-list snapshot that filter() works from. Losing focus hides
        // the keyboard, empties the query and puts the full list back.
        pathEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Clearing the text fires afterTextChanged, so filter("") runs over the
                    // snapshot before restoreItems() refills the list.
                    pathEditText.getText().clear();
                    adapter.restoreItems();
                } else {
                    adapter.backupItems();
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(v, 0);
                }
            }
        });
        pathEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters again from the snapshot rather than from the previous result,
                // so deleting characters widens the match again.
                adapter.filter(s.toString());
            }
        });
        // The back arrow only swaps the visible rows; restoring the list is tied to the field
        // losing focus.
        ImageView backButton = (ImageView) rootView.findViewById(R.id.imageView1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSwitchHeader();
            }
        });
    }

    private void updateTitle() {
        Connection connection = sftpSession.getConnection();
        String hostname = sftpSession.getHostName();
        Long hostId = connection != null ? connection.getHostId() : null;
        if (hostId != null) {
            Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(hostId);
            if (host != null) {
                titleLabel.setIcon(HostIconFactory.forOsModelType(host.getOsModelType()).getIcon(context));
            }
        } else if (!TextUtils.isEmpty(hostname)) {
            titleLabel.setIcon(HostIconFactory.DEFAULT_HOST.getIcon(context));
        } else {
            titleLabel.setIcon(HostIconFactory.NO_HOST.getIcon(context));
        }
        String alias = "";
        if (connection != null) {
            alias = connection.getAlias();
            if (TextUtils.isEmpty(alias)) {
                alias = connection.getHost();
            }
        } else if (!TextUtils.isEmpty(hostname)) {
            alias = hostname;
        }
        titleLabel.setTitle(String.format("%s:%s", alias, currentPath));
    }

    public void showSwitchHeader() {
        searchHeader.setVisibility(View.INVISIBLE);
        switchHeader.setVisibility(View.VISIBLE);
    }

    public void setSftpSession(AbstractSftpClient sftpSession) {
        this.sftpSession = sftpSession;
        updateTitle();
    }

    public void setAdapter(SftpFilesAdapter adapter) {
        this.adapter = adapter;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
        updateTitle();
    }

    /**
     * Does not touch the title; these values only decide which home/root entries the next menu
     * shows.
     */
    public void setDirectories(String currentDir, String homeDir) {
        this.currentDir = currentDir;
        this.homeDir = homeDir;
    }

    public void showSearchField() {
        switchHeader.setVisibility(View.INVISIBLE);
        searchHeader.setVisibility(View.VISIBLE);
        // Requesting focus triggers the field's focus listener, which backs up the list and shows
        // the keyboard.
        searchHeader.findViewById(R.id.path_editText).requestFocus();
    }
}
