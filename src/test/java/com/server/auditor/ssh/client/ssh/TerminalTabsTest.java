package com.server.auditor.ssh.client.ssh;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.HostsActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalTab;
import com.valmenex.terminal.colors.ColorSchemes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: the terminal screen holds its sessions as tabs, with the tabs panel below (local shells).
 */
public class TerminalTabsTest extends TerminalTestBase {
    private ActivityController<TerminalActivity> screen;

    private int openLocalShell() {
        launcher.get().findViewById(R.id.local_terminal_button).performClick();
        return awaitTerminal();
    }

    private TabLayout tabs() {
        return screen.get().findViewById(R.id.terminal_tab_layout);
    }

    private String tabTitle(int position) {
        return ((TextView) tabs().getTabAt(position).getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** Taps the selected tab's menu icon, then the menu row. */
    private void tabMenu(int item) {
        View icon = tabs().getTabAt(tabs().getSelectedTabPosition()).getCustomView().findViewById(R.id.image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        ListView rows = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        rows.getAdapter().getView(item, null, rows).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView list = findList(group.getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void tabsSwitchDuplicateRenameRecolourAndClose() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("terminal_style_setting", "Material Dark").apply();
        int first = openLocalShell();
        int second = openLocalShell();
        screen = Robolectric.buildActivity(TerminalActivity.class,
                new Intent(app, TerminalActivity.class).putExtra("parameter_history", first)).setup();
        screen.newIntent(new Intent(app, TerminalActivity.class).putExtra("parameter_history", second));
        shadowOf(getMainLooper()).idle();
        assertEquals(ContextCompat.getColor(app, R.color.additional_keyboard_background_color_dark),
                ((ColorDrawable) screen.get().findViewById(R.id.tabs_background_view).getBackground()).getColor());
        assertEquals(2, tabs().getTabCount());
        assertEquals(1, tabs().getSelectedTabPosition());
        screen.get().findViewById(R.id.terminal_quick_connect).performClick();
        assertEquals(HostsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // switch: the menu icon follows the selected tab
        tabs().getTabAt(0).select();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, tabs().getTabAt(1).getCustomView().findViewById(R.id.image).getVisibility());

        // rename
        tabMenu(2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.text);
        assertEquals("Local terminal", name.getText().toString());
        name.setText("build box");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("build box", tabTitle(0));
        assertEquals("build box", SessionManager.getInstance().getActiveConnection(first).getAlias());

        // colour scheme: a pick shows at once on the session, reset brings back the one it had
        String initial = SessionManager.getInstance().getTerminalSession(first).getEmulator().getColorScheme().getName();
        tabMenu(1);
        AlertDialog schemes = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = schemes.findViewById(R.id.scheme_grid_view);
        int monokai = ColorSchemes.SCHEME_NAMES.indexOf("Monokai");
        grid.performItemClick(null, monokai, monokai);
        assertEquals("Monokai", SessionManager.getInstance().getTerminalSession(first).getEmulator().getColorScheme().getName());
        assertEquals("Monokai", SessionManager.getInstance().getActiveConnection(first).getColorScheme());
        assertTrue(schemes.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        schemes.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(initial, SessionManager.getInstance().getTerminalSession(first).getEmulator().getColorScheme().getName());
        assertFalse(schemes.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        schemes.dismiss();

        // duplicate: a local tab asks for the storage permission first
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tabMenu(0);
        int copy = awaitTerminal();
        screen.newIntent(new Intent(app, TerminalActivity.class).putExtra("parameter_history", copy));
        shadowOf(getMainLooper()).idle();
        assertEquals(3, tabs().getTabCount());
        assertEquals("build box", tabTitle(2));

        // close: the tab goes with its session (the others keep their pages), the screen with the last tab
        tabs().getTabAt(0).select();
        tabMenu(3);
        await(() -> tabs().getTabCount() == 2);
        assertNull(SessionManager.getInstance().getTerminalSession(first));
        assertEquals("Local terminal", tabTitle(0));
        assertEquals("build box", tabTitle(1));
        List<Integer> pages = new ArrayList<>();
        for (Fragment page : screen.get().getSupportFragmentManager().getFragments()) {
            pages.add(((TerminalTab) page).getSessionId());
        }
        assertEquals(List.of(second, copy), pages);
        assertFalse(screen.get().isFinishing());
        SessionManager.getInstance().closeSession(second, true);
        SessionManager.getInstance().closeSession(copy, true);
        await(() -> screen.get().isFinishing());
    }
}
