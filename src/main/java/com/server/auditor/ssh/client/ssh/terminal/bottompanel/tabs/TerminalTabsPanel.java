/*
 * Manages the terminal tab strip: the tab bar, its background, and the quick-connect button found
 * in the given container. The constructor looks up these views, and applyTheme sets their colours
 * and records the theme string. refreshTabs gives every tab a custom view with its title from the
 * TerminalTabManager, and shows an overflow icon only on the selected tab. Tapping that icon opens
 * a ListPopupWindow whose items open a copy of the connection, pick a colour scheme, rename the
 * tab, or close the session. setTabManager and applyTheme must both run before refreshTabs or the
 * menu is used, because tabManager is dereferenced and theme is compared with equals.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.TerminalLauncher;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;
import com.server.auditor.ssh.client.ssh.terminal.TerminalTab;
import com.server.auditor.ssh.client.ssh.terminal.TerminalTabManager;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

public class TerminalTabsPanel {

    /**
     * Request code passed to the storage-permission request made when the menu's first item is
     * chosen for a local host.
     */
    private static final int REQUEST_TAB_MENU = 10;
    /**
     * The only theme name this class compares against; any other mode string gets the dark colours
     * and icons.
     */
    public static final String MATERIAL_LIGHT = "Material Light";

    private final View tabsBackground;
    private final TabLayout tabLayout;
    private final View quickConnectLayout;
    private final View quickConnectShadow;
    /**
     * The quick-connect label, which applyTheme fills with an icon-only spannable and
     * setQuickConnectClickListener makes clickable.
     */
    private TextView quickConnectText;

    private final Context context;
    private final ViewGroup container;
    private TerminalTabManager tabManager;
    private String theme;
    /**
     * Non-null while a tab menu exists; dismissPopup resets it to null when the popup closes, so
     * the next tap builds a fresh one.
     */
    private ListPopupWindow popupMenu;

    /**
     * Only stored by setEnabled and returned by isEnabled; nothing else in this class reads it.
     */
    private boolean enabled;

    /**
     * The quick-connect views are made visible first, so that the preference check afterwards can
     * still hide the whole panel through setVisibility.
     */
    public TerminalTabsPanel(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;

        tabsBackground = this.container.findViewById(R.id.tabs_background_view);
        tabLayout = this.container.findViewById(R.id.terminal_tab_layout);
        quickConnectLayout = this.container.findViewById(R.id.terminal_quick_connect_layout);
        quickConnectShadow = this.container.findViewById(R.id.terminal_quick_connect_shadow);
        quickConnectText = this.container.findViewById(R.id.terminal_quick_connect);

        quickConnectLayout.setVisibility(View.VISIBLE);
        quickConnectShadow.setVisibility(View.VISIBLE);

        if (!AppPreferences.getInstance().isTerminalTabsEnabled()) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Captures the tab index and its overflow icon; the icon becomes the popup's anchor, while the
     * clicked view is passed along separately.
     */
    private View.OnClickListener createMenuClickListener(final int position, final View view) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showTabMenu(position, view, v);
            }
        };
    }

    /**
     * Acts as a toggle: the event is posted on every tap, and a second tap while the menu is open
     * only dismisses it. If the manager has no tab at the position, nothing further happens.
     */
    private void showTabMenu(int position, View overflowIconView, View tabIconView) {
        EventBus.getInstance().post(new TabMenuEvent());

        TerminalTab tab = tabManager.getTab(position);
        if (tab == null) {
            return;
        }
        final int sessionId = tab.getSessionId();
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        } else {
            popupMenu = new ListPopupWindow(context);
            popupMenu.setModal(true);
            // sessionId, tab and position are fixed when the menu opens, so the chosen item acts
            // on the tab that was tapped even if tabs change meanwhile.
            final TabMenuAdapter adapter = new TabMenuAdapter(context, theme, item -> {
                handleMenuItem(sessionId, tab, position, item);
            });
            popupMenu.setAnchorView(overflowIconView);
            popupMenu.setContentWidth((int) context.getResources().getDimension(R.dimen.tab_context_menu_width));
            popupMenu.setAdapter(adapter);
            // Closing by any route, including an item choice, runs dismissPopup and clears the
            // field.
            popupMenu.setOnDismissListener(() -> dismissPopup());
            popupMenu.show();
        }
    }

    /**
     * Item indices map to menu rows: 0 opens a copy of the connection, 1 picks a colour scheme, 2
     * renames, 3 closes the session; other values are ignored. Nothing runs when no popup is held.
     * The popup is dismissed before acting, and the terminal session is looked up even for items
     * that do not use it.
     */
    private void handleMenuItem(int sessionId, TerminalTab tab, int position, int item) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession(sessionId);
            switch (item) {
                case 0:
                    // open a new terminal with a copy of this tab's connection
                    if (tab.getConnection().getHostType() == HostType.local) {
                        // Local hosts need storage permission first; when it is missing only the
                        // request is made, and no terminal opens on this tap.
                        if (!PermissionUtils.hasStoragePermission(tab.getActivity())) {
                            PermissionUtils.requestStoragePermission(tab, REQUEST_TAB_MENU);
                        } else {
                            // The connection is cloned so the new terminal does not share the
                            // tab's connection object.
                            final Connection connection = tab.getConnection().cloneConnection();
                            TerminalLauncher.openTerminal(context, connection);
                        }
                    } else {
                        final Connection connection = tab.getConnection().cloneConnection();
                        TerminalLauncher.openTerminal(context, connection);
                    }
                    break;
                case 1:
                    showColorSchemeDialog(terminalSession, position);
                    break;
                case 2:
                    showRenameDialog(position);
                    break;
                case 3:
                    SessionManager.getInstance().closeSession(sessionId, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancels the dialog; in the colour dialog this is wired to the OK button, which keeps
     * whatever scheme was last applied.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The alias is set to the entered text as-is, including an empty string. The session is then
     * updated by the connection id narrowed to int, and the tabs are redrawn so the new title
     * appears.
     */
    private void renameConnection(EditText text, Connection connection, DialogInterface dialog, int which) {
        connection.setAlias(text.getText().toString());
        SessionManager.getInstance().updateSession((int) connection.getId());
        refreshTabs();
    }

    /**
     * A one-character placeholder is covered by an ImageSpan over range 0 to 1, so the text view
     * shows only the drawable.
     */
    private void setIconText(TextView textView, @DrawableRes int icon) {
        ImageSpan span = new ImageSpan(context, icon);
        Spannable spannable = new SpannableStringBuilder("g");
        spannable.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Gives a live preview: each grid click writes the scheme name to the connection, applies it
     * to the session's emulator and redraws the terminal view at once. Reset restores the scheme
     * the connection had when the dialog opened.
     */
    private void showColorSchemeDialog(TerminalSession session, final int position) {
        final Connection connection = tabManager.getTab(position).getConnection();
        final TerminalView terminalView = tabManager.getTab(position).getTerminalView();
        final String initialColorScheme = connection.getColorScheme();

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.chooseColorScheme);
        View view = LayoutInflater.from(context).inflate(R.layout.color_scheme_choose_dialog, null);
        final GridView colorSchemeGridView = view.findViewById(R.id.scheme_grid_view);
        // indexOf yields -1 when the initial scheme name is not in SCHEME_NAMES, and that value is
        // passed to the adapter as the selected position.
        ColorSchemeAdapter colorSchemeAdapter = new ColorSchemeAdapter(context, ColorSchemes.SCHEME_NAMES.indexOf(initialColorScheme));
        colorSchemeGridView.setAdapter(colorSchemeAdapter);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.ok,
                (dialog, which) -> cancelDialog(dialog, which));
        // No listener is given here; the button's own click listener is set once the dialog is
        // shown, so pressing Reset does not close the dialog.
        builder.setNeutralButton(R.string.reset, null);

        final AlertDialog dialog = builder.create();
        // Dialog buttons exist only after the dialog is shown, which is why both the Reset and
        // grid handlers are wired inside this listener.
        dialog.setOnShowListener(dialog1 -> {
            final Button neutralButton = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(v -> {
                colorSchemeAdapter.setSelectedPosition(ColorSchemes.SCHEME_NAMES.indexOf(initialColorScheme));
                connection.setColorScheme(initialColorScheme);
                ColorScheme colorScheme = ColorSchemes.getColorScheme(connection.getColorScheme());
                session.getEmulator().setColorScheme(colorScheme);
                terminalView.postInvalidate();
                colorSchemeAdapter.notifyDataSetChanged();
                neutralButton.setEnabled(false);
            });

            neutralButton.setEnabled(false);
            colorSchemeGridView.setOnItemClickListener((parent, view1, position1, id) -> {
                colorSchemeAdapter.setSelectedPosition(position1);
                connection.setColorScheme(ColorSchemes.SCHEME_NAMES.get(position1));
                ColorScheme colorScheme1 = ColorSchemes.getColorScheme(connection.getColorScheme());
                session.getEmulator().setColorScheme(colorScheme1);
                terminalView.postInvalidate();
                colorSchemeAdapter.notifyDataSetChanged();
                // Reset is enabled only while the selection differs from the initial scheme;
                // choosing the initial scheme again in the grid disables it.
                neutralButton.setEnabled(!ColorSchemes.SCHEME_NAMES.get(position1).equals(initialColorScheme));
            });
        });
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The field is pre-filled with the tab's current title and fully selected on focus, so typing
     * replaces it. The soft keyboard is requested visible as the dialog opens.
     */
    private void showRenameDialog(final int position) {
        final Connection connection = tabManager.getTab(position).getConnection();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.change_page_title_menu_item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.change_page_title_dialog, null);
        final EditText text = view.findViewById(R.id.text);
        text.append(tabManager.getTabTitle(position));
        text.setSelectAllOnFocus(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> dismissDialog(dialog, which));
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> renameConnection(text, connection, dialog, which));
        final Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * The adapter and listener are detached and the field cleared, so showTabMenu opens a new
     * popup on the next tap instead of dismissing.
     */
    private void dismissPopup() {
        popupMenu.setAdapter(null);
        popupMenu.setOnDismissListener(null);
        popupMenu = null;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * All four views are switched together, so the tab strip and the quick-connect button always
     * share one visibility.
     */
    public void setVisibility(int visibility) {
        tabsBackground.setVisibility(visibility);
        tabLayout.setVisibility(visibility);
        quickConnectShadow.setVisibility(visibility);
        quickConnectLayout.setVisibility(visibility);
    }

    /**
     * Any exception from the setup is caught and printed; attachScrollableViewPager does not
     * catch.
     */
    public void attachViewPager(ViewPager viewPager) {
        try {
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setQuickConnectClickListener(View.OnClickListener listener) {
        quickConnectText.setOnClickListener(listener);
    }

    public void setTabManager(TerminalTabManager tabManager) {
        this.tabManager = tabManager;
    }

    public void attachScrollableViewPager(ScrollableViewPager viewPager) {
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Starts from the dark colours and switches to light values only when mode equals
     * MATERIAL_LIGHT exactly. For example, any other theme name keeps the dark background and
     * white plus icon. The mode is stored for refreshTabs and the menu adapter.
     */
    public void applyTheme(String mode) {
        int backgroundColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark);
        int textColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_dark_style);
        int selectedTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_dark_style);
        int quickConnectIconResource = R.drawable.ic_quick_connect_plus_white;
        if (mode.equals(MATERIAL_LIGHT)) {
            backgroundColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light);
            textColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_light_style);
            selectedTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_light_style);
            quickConnectIconResource = R.drawable.ic_quick_connect_plus;
        }
        this.theme = mode;
        tabsBackground.setBackgroundColor(backgroundColor);
        tabLayout.setTabTextColors(textColor, selectedTextColor);
        tabLayout.setSelectedTabIndicatorColor(selectedTextColor);
        setIconText(quickConnectText, quickConnectIconResource);
        if (theme.equals(MATERIAL_LIGHT)) {
            quickConnectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_light_b95));
        } else {
            quickConnectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark));
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Child 0 of the TabLayout is treated as the strip holding one view per tab, so index i
     * matches getTabAt(i) and the manager's title i. An existing custom view is reused, otherwise
     * one is inflated. The overflow listener is bound only on the selected tab, so this must run
     * again after the selection changes.
     */
    public void refreshTabs() {
        if (tabLayout != null) {
            LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
            ViewGroup tabGroup = (ViewGroup) tabLayout.getChildAt(0);
            if (tabGroup != null) {
                tabGroup.setPadding(0, 0, 0, 0);
                for (int i = 0; i < tabGroup.getChildCount(); i++) {
                    View tabView = tabGroup.getChildAt(i);
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab == null || tabView == null) {
                        continue;
                    }
                    View v = null;
                    if (tab.getCustomView() != null) {
                        v = tab.getCustomView();
                    } else {
                        v = inflater.inflate(R.layout.tab_indicator_custom, tabGroup, false);
                    }
                    tab.setCustomView(v);

                    if (v != null) {
                        ImageView imageView = v.findViewById(R.id.image);
                        TextView textView = v.findViewById(R.id.title);

                        int resourceId = R.drawable.ic_more_vertical_white;
                        if (theme.equals(MATERIAL_LIGHT)) {
                            textView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                            resourceId = R.drawable.ic_more_vertical_navy;
                        } else {
                            textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                        }

                        textView.setText(tabManager.getTabTitle(i));
                        if (tab.isSelected()) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageResource(resourceId);
                            imageView.setOnClickListener(createMenuClickListener(i, imageView));
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * The position indexes the TabLayout's tabs, the same indices refreshTabs uses.
     */
    public void selectTab(int position) {
        tabLayout.getTabAt(position).select();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Empty marker posted on the EventBus each time a tab's overflow icon is tapped.
     */
    public static class TabMenuEvent {
    }
}
