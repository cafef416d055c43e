/*
 * Checks the terminal screen's tab strip with local shells. Position 0 is a Files page, followed
 * by one tab per session. Each tab has a popup menu to rename, recolour, duplicate or close it,
 * and the tests also check how settings reach a new shell's view. Each test opens shells from the
 * launcher, builds TerminalActivity for one session and hands later sessions to it with newIntent,
 * idling the main looper so the tabs update. Every tab change is checked against SessionManager,
 * the service notification or the fragments the activity holds.
 */
package com.server.auditor.ssh.client.ssh;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.navigation.HostsActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.sftp.fragments.SftpTabFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalTab;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.view.TerminalView;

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
 * The terminal screen holds its sessions as tabs, with the tabs panel below (local shells).
 */
public class TerminalTabsTest extends TerminalTestBase {
    /**
     * The terminal screen under test. Each test builds it, and the helpers below read from it.
     */
    private ActivityController<TerminalActivity> screen;

    /**
     * Clicks the launcher's local terminal button and returns the new session's id.
     */
    private int openLocalShell() {
        launcher.get().findViewById(R.id.local_terminal_button).performClick();
        return awaitTerminal();
    }

    /**
     * An intent asking the terminal screen to show the given session.
     */
    private Intent show(int sessionId) {
        return new Intent(app, TerminalActivity.class).putExtra("parameter_history", sessionId);
    }

    private TabLayout tabs() {
        return screen.get().findViewById(R.id.terminal_tab_layout);
    }

    /**
     * Reads the title text from the custom view of the tab at that position.
     */
    private String tabTitle(int position) {
        return ((TextView) tabs().getTabAt(position).getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** Taps the selected tab's menu icon, then the menu row. */
    private void tabMenu(int item) {
        // Only the selected tab shows its menu icon, so a hidden icon fails here before any click.
        View icon = tabs().getTabAt(tabs().getSelectedTabPosition()).getCustomView().findViewById(R.id.image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Clicks the row as the popup list's adapter builds it. The row index picks the action: 0
        // duplicate, 1 colour scheme, 2 rename, 3 close.
        rows.getAdapter().getView(item, null, rows).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchDuplicateRenameRecolourAndClose() {
        // With the Material Dark style, the tab area takes the dark keyboard background colour
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("terminal_style_setting", "Material Dark").apply();
        // Storage permissions are granted before the screen opens its Files page.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int first = openLocalShell();
        int second = openLocalShell();
        screen = Robolectric.buildActivity(TerminalActivity.class, show(first)).setup();
        screen.newIntent(show(second));
        shadowOf(getMainLooper()).idle();
        assertEquals(ContextCompat.getColor(app, R.color.additional_keyboard_background_color_dark),
                ((ColorDrawable) screen.get().findViewById(R.id.tabs_background_view).getBackground()).getColor());
        // Two shells plus the Files page make three tabs. The second shell, delivered last, is the
        // selected one.
        assertEquals(3, tabs().getTabCount());
        assertEquals(2, tabs().getSelectedTabPosition());
        // Quick connect leaves for the hosts list.
        screen.get().findViewById(R.id.terminal_quick_connect).performClick();
        assertEquals(HostsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // switch: the menu icon follows the selected tab
        tabs().getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        // Selecting tab 1 hides the menu icon on tab 2.
        assertEquals(View.GONE, tabs().getTabAt(2).getCustomView().findViewById(R.id.image).getVisibility());

        // rename
        tabMenu(2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.text);
        // The rename dialog starts with the session's current alias.
        assertEquals("Local terminal", name.getText().toString());
        name.setText("build box");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("build box", tabTitle(1));
        // The new name is stored as the connection's alias, which also titles the notification's
        // close actions.
        assertEquals("build box", SessionManager.getInstance().getActiveConnection(first).getAlias());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationHelper.NOTIFICATION_ID);
        // The close actions follow session order: the renamed first shell, then the second.
        assertEquals("Close build box", shown.actions[0].title.toString());
        assertEquals("Close Local terminal", shown.actions[1].title.toString());

        // colour scheme: a pick shows at once on the session, reset brings back the one it had
        String initial = SessionManager.getInstance().getTerminalSession(first).getEmulator().getColorScheme().getName();
        tabMenu(1);
        AlertDialog schemes = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = schemes.findViewById(R.id.scheme_grid_view);
        int monokai = ColorSchemes.SCHEME_NAMES.indexOf("Monokai");
        // Picking Monokai applies at once to the running emulator and to the stored connection.
        grid.performItemClick(null, monokai, monokai);
        assertEquals("Monokai", SessionManager.getInstance().getTerminalSession(first).getEmulator().getColorScheme().getName());
        assertEquals("Monokai", SessionManager.getInstance().getActiveConnection(first).getColorScheme());
        assertTrue(schemes.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        // The neutral button brings back the scheme the session had before, then disables itself
        // because nothing is left to reset.
        schemes.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(initial, SessionManager.getInstance().getTerminalSession(first).getEmulator().getColorScheme().getName());
        assertFalse(schemes.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        schemes.dismiss();

        // duplicate
        tabMenu(0);
        // Duplicating starts a new session, which reaches the terminal screen like any other.
        int copy = awaitTerminal();
        screen.newIntent(show(copy));
        shadowOf(getMainLooper()).idle();
        assertEquals(4, tabs().getTabCount());
        // The copy takes the renamed alias as its title and goes last.
        assertEquals("build box", tabTitle(3));

        // close: the tab goes with its session, the others keep their pages
        tabs().getTabAt(1).select();
        // Row 3 closes the selected first shell. The close finishes asynchronously, hence the
        // wait.
        tabMenu(3);
        await(() -> tabs().getTabCount() == 3);
        assertNull(SessionManager.getInstance().getTerminalSession(first));
        // The remaining tabs shift left by one.
        assertEquals("Local terminal", tabTitle(1));
        assertEquals("build box", tabTitle(2));
        List<Integer> pages = new ArrayList<>();
        for (Fragment page : screen.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof TerminalTab) {
                pages.add(((TerminalTab) page).getSessionId());
            }
        }
        // Only the two remaining sessions keep TerminalTab fragments, in tab order.
        assertEquals(List.of(second, copy), pages);
        // The screen stays open while sessions remain, and finishes once the last ones are closed.
        assertFalse(screen.get().isFinishing());
        SessionManager.getInstance().closeSession(second, true);
        SessionManager.getInstance().closeSession(copy, true);
        await(() -> screen.get().isFinishing());
    }

    /** The terminal settings reach a new shell's view: the app's font, the bell, volume keys as arrows. */
    @Test
    public void aShellDrawsWithTheFontRingsTheBellAndTakesVolumeUpAsTheUpArrow() {
        // The font, bell and volume-as-arrows settings are saved before the shell opens, so its
        // view picks them up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fontTerminal", "fonts/OperatorMono-Medium.ttf")
                .putBoolean("bell_settings", true).putString("hotkeys_settings", "volume_arrows").apply();
        int shell = openLocalShell();
        screen = Robolectric.buildActivity(TerminalActivity.class, show(shell)).setup();
        TerminalView view = screen.get().getSupportFragmentManager().getFragments().stream().filter(page -> page instanceof TerminalTab)
                .map(page -> ((TerminalTab) page).getTerminalView()).findFirst().get();
        // The view's typeface must equal one created from the same asset.
        assertEquals(Typeface.createFromAsset(app.getAssets(), "fonts/OperatorMono-Medium.ttf"), view.getTypeface());

        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        // Rings the bell, then reads a line and prints it through cat -v, so control characters
        // show as visible text.
        input.commitText("printf '\\a'; read x; echo \"$x\" | cat -v\n", 1);
        // With the bell setting on, the bell shows up as a vibration.
        await(() -> shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // With volume_arrows, volume up sends the up arrow's escape sequence. The read stores it
        // and cat -v prints it as ^[[A.
        view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        input.commitText("\n", 1);
        await(() -> SessionManager.getInstance().getTerminalSession(shell).getEmulator().getText().contains("^[[A"));
    }

    /** The SFTP page comes first; a file edited from a panel opens in a new terminal tab. */
    @Test
    public void sftpPageOpensAnEditedFileInANewTerminalTab() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(TerminalActivity.class, show(openLocalShell())).setup();
        View panelTitles = screen.get().findViewById(R.id.tabLayout);
        // Position 0 is the Files page. Selecting it shows its panel titles.
        tabs().getTabAt(0).select();
        shadowOf(getMainLooper()).idle();
        assertEquals("Files", tabTitle(0));
        assertEquals(View.VISIBLE, panelTitles.getVisibility());
        SftpTabFragment files = (SftpTabFragment) screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof SftpTabFragment).findFirst().get();
        Host device = new Host("localhost", "device", new LocalProperties("/bin/sh"));
        // Connects the first panel to a local host. The wait ends once that panel has a client for
        // this host.
        files.onConnectionChanged(files.getPanel(0), device);
        await(() -> files.getPanel(0).getSftpClient() != null && files.getPanel(0).getSftpClient().getConnection() == device);
        // Opening the command in a tab starts a new terminal session.
        files.openSftpInTab("vi /tmp/notes.txt; exit", 0);
        int edit = awaitTerminal();
        // The session keeps a shorter command that names only the file.
        assertEquals("vi notes.txt", SessionManager.getInstance().getActiveConnection(edit).getSftpCommand());
        screen.newIntent(show(edit));
        // The Files page, the first shell and the edit session make three tabs.
        assertEquals(3, tabs().getTabCount());
        // Showing the edit tab hides the panel titles.
        assertEquals(View.GONE, panelTitles.getVisibility());
    }
}
