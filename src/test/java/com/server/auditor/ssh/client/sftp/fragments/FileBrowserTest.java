/*
 * Runs the Files screen end to end under Robolectric against real peers from FilePeers: an SFTP
 * server on a temporary folder, an S3 proxy, and the device's external storage. Hosts are inserted
 * straight into the app database. hostWithTerminal also starts the session service and registers a
 * local terminal as session 7, so that panels can put paths into it. open reaches SftpActivity
 * from the launcher, panel waits until a panel has a client and a listing, and the picker helpers
 * drive SftpHostPickerActivity and feed its result back to the browser. Most steps are
 * asynchronous, so the tests pair each action with await on the listing, the dialogs or the files
 * on disk.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.iaas.aws.AwsEndpoint;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsBucketsFragment;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionConnectEvent;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.sftp.FilePeers;
import com.server.auditor.ssh.client.sftp.SftpActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.ssh.TerminalTestBase;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.EventBus;

import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.local.LocalTransport;

import org.apache.sshd.server.SshServer;
import org.gaul.s3proxy.S3Proxy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static com.server.auditor.ssh.client.sftp.FilePeers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

/** The file browser, opened from the launcher and used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private S3Proxy s3Peer;
    private SshServer sftpPeer;
    private Intent pickIntent;
    private ServiceController<SessionStorageService> sessions;

    /**
     * Each field is set only by the helper that starts it, so the null checks skip peers that a
     * test did not use.
     */
    @After
    public void tearDown() throws Exception {
        // the session service goes with its terminals, which would else run on into the next test
        if (sessions != null) {
            sessions.destroy();
        }
        if (s3Peer != null) {
            s3Peer.stop();
        }
        if (sftpPeer != null) {
            // stop(true) stops the SSH server at once instead of waiting for open sessions.
            sftpPeer.stop(true);
        }
    }

    private static File home() throws Exception {
        // The canonical form keeps string comparisons with the panel's current path, as in shows,
        // on the same spelling.
        return Environment.getExternalStorageDirectory().getCanonicalFile();
    }

    private static void write(File folder, String name, int size) throws Exception {
        // Missing parent folders are created, so names such as "docs/a.txt" work; the file holds
        // size zero bytes.
        new File(folder, name).getParentFile().mkdirs();
        Files.write(new File(folder, name).toPath(), new byte[size]);
    }

    /**
     * Columns and values alternate: ("port", 22, "identity_id", 3) gives port "22" and identity_id
     * "3". Each value is stored in its string form, and an odd count throws at the last index.
     */
    private static long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // Each insert opens and closes its own connection. insertOrThrow raises on a failed insert
        // and returns the new row id, which callers use to link rows.
        try (android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            return db.insertOrThrow(table, null, values);
        }
    }

    private static SftpActivity open() {
        SshNavigationDrawerActivity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        // Clicks the launcher's Files entry and builds SftpActivity from the intent it started.
        launcher.findViewById(R.id.navigation_files).performClick();
        return Robolectric.buildActivity(SftpActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** A panel of the Files screen or of the terminal screen's file page. */
    private static SftpBrowserFragment panel(FragmentActivity screen, int index) throws Exception {
        // Takes the first SftpFragment among the screen's fragments, which works for both
        // SftpActivity and the terminal screen's pager.
        SftpBrowserFragment panel = ((SftpFragment) screen.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof SftpFragment).findFirst().get()).getPanel(index);
        // Waits until the panel has a client and a non-empty listing, so the returned panel is
        // ready for use.
        await(() -> panel.getSftpClient() != null && !names(panel).isEmpty());
        return panel;
    }

    private static List<String> names(SftpBrowserFragment panel) {
        List<String> names = new ArrayList<>();
        // Names come in adapter order, which is the displayed order, including ".." where the
        // panel shows it.
        for (int i = 0; i < panel.fileAdapter.getItemCount(); i++) {
            names.add(panel.fileAdapter.getItem(i).getName());
        }
        return names;
    }

    private static boolean shows(SftpBrowserFragment panel, String path, String name) {
        // Path and contents must both match, so a listing left over from the previous folder does
        // not satisfy a navigation check.
        return panel.getCurrentPath().equals(path) && names(panel).contains(name);
    }

    private static View row(SftpBrowserFragment panel, String name) throws Exception {
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.sftp_recyclerView);
        // Also waits for a bound view holder at the name's position, because the row exists only
        // after the RecyclerView lays it out; findViewHolderForAdapterPosition returns null until
        // then.
        await(() -> names(panel).contains(name) && list.findViewHolderForAdapterPosition(names(panel).indexOf(name)) != null);
        return list.findViewHolderForAdapterPosition(names(panel).indexOf(name)).itemView;
    }

    /** A finger's tap on the middle of the view, through the window: what lies over it takes it. */
    private static void tap(View view) {
        // Window coordinates of the view's top-left corner; the events are aimed at its centre.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Dispatching from the root view, not from the view itself, lets anything drawn over
            // the view take the touch, as it would with a finger. The down and up events share
            // time 0.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
    }

    /** Long-presses a row and picks an item of the action bar, which must be offered. */
    private static void action(SftpBrowserFragment panel, String name, int id) throws Exception {
        row(panel, name).performLongClick();
        // Fails the test if the action is hidden for this selection.
        assertTrue(panel.actionMode.getMenu().findItem(id).isVisible());
        panel.actionMode.getMenu().performIdentifierAction(id, 0);
    }

    /** Picks an item of the panel's header menu. */
    private static void menu(SftpBrowserFragment panel, int title) {
        panel.getView().findViewById(R.id.buttonActionMenuHeader).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The header menu opens as a popup in its own window; the last view in
        // WindowManagerGlobal's private list is taken to be that popup.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView items = (ListView) find(windows.get(windows.size() - 1), view -> view instanceof ListView);
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their text against the title's string resource, and a title
            // that is not found fails the test.
            if (items.getItemAtPosition(i).toString().equals(panel.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(panel.getString(title));
    }

    private static View find(View root, Predicate<View> test) {
        // Depth-first search that returns the first match. The loop skips the children when the
        // root itself matches, and the final test returns the root or null.
        for (int i = 0; !test.test(root) && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return test.test(root) ? root : null;
    }

    private static View find(Dialog dialog, String text) {
        // Matches exact displayed text, such as a radio button labelled with a storage class
        // string.
        return find(dialog.getWindow().getDecorView(), view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    /** Waits for a dialog other than the one given, showing. */
    private static Dialog dialogAfter(Dialog previous) throws Exception {
        // The identity test against the previous dialog is needed because getLatestDialog goes on
        // returning the old dialog until a new one is shown; null accepts any dialog that is
        // showing.
        await(() -> getLatestDialog() != previous && getLatestDialog() != null && getLatestDialog().isShowing());
        return getLatestDialog();
    }

    private static void ok(Dialog dialog, String text) {
        // null leaves the text field as it is, for dialogs that only confirm.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(text);
        }
        // android.R.id.button1 is the positive button of a framework alert dialog.
        dialog.findViewById(android.R.id.button1).performClick();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static String tab(SftpActivity browser, int index) {
        return ((TabLayout) browser.findViewById(R.id.tabLayout)).getTabAt(index).getText().toString();
    }

    /** Taps the panel's host row; the host picker opens on its list. */
    private ListView openPicker(FragmentActivity browser, SftpBrowserFragment panel) {
        panel.getView().findViewById(R.id.host_picker_root).performClick();
        // Keeps the picker intent so that pick can answer it through receiveResult.
        pickIntent = shadowOf(browser).getNextStartedActivity();
        SftpHostPickerActivity picker = Robolectric.buildActivity(SftpHostPickerActivity.class, pickIntent).setup().get();
        // The picker's list is the view of the fragment in content_frame itself.
        return (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Picks a row of a picker list; the picker answers the browser and closes. */
    private void pick(FragmentActivity browser, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        SftpHostPickerActivity picker = (SftpHostPickerActivity) list.getContext();
        // A pick must finish the picker. Its result code and intent are then delivered to the
        // browser as the result for pickIntent.
        assertTrue(picker.isFinishing());
        shadowOf(browser).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Amazon S3 in the picker, the keys typed, "View buckets". */
    private static SftpHostPickerActivity enterKeys(ListView list, String secret, boolean save) throws Exception {
        SftpHostPickerActivity picker = (SftpHostPickerActivity) list.getContext();
        // Takes the last source row; the key form appears asynchronously, so the fields are looked
        // up only once the bucket button exists.
        shadowOf(list).performItemClick(list.getCount() - 1);
        await(() -> picker.findViewById(R.id.view_buckets_button) != null);
        ((EditText) picker.findViewById(R.id.editForAccessKey)).setText(FilePeers.ACCESS_KEY);
        ((EditText) picker.findViewById(R.id.editForSecretKey)).setText(secret);
        ((CompoundButton) picker.findViewById(R.id.save_credentials_switch)).setChecked(save);
        // The submission is asynchronous; callers wait for the bucket list or a field error.
        picker.findViewById(R.id.view_buckets_button).performClick();
        return picker;
    }

    /** The S3 stand-in, which the endpoint setting points the app at, with bucket "photos". */
    private AmazonS3Client startS3() throws Exception {
        s3Peer = FilePeers.s3();
        // commit writes synchronously, so the app already sees the local endpoint when it makes
        // its first request.
        AppServices.getInstance().getSharedPreferences().edit()
                .putString(AwsEndpoint.KEY_S3_ENDPOINT, "http://127.0.0.1:" + s3Peer.getPort()).commit();
        // configure applies the same endpoint setting, so the seeding client and the app talk to
        // the same proxy.
        AmazonS3Client s3 = AwsEndpoint.configure(new AmazonS3Client(new BasicAWSCredentials(FilePeers.ACCESS_KEY, FilePeers.SECRET_KEY)));
        s3.createBucket("photos");
        s3.putObject("photos", "cat.jpg", "meow!");
        // The key with a slash shows in the panel as folder "trip", which openBucket expects to
        // see beside cat.jpg.
        s3.putObject("photos", "trip/day1.jpg", "sunny");
        return s3;
    }

    /** Panel 1 on bucket "photos", chosen through the picker with the keys. */
    private SftpBrowserFragment openBucket(SftpActivity browser) throws Exception {
        SftpBrowserFragment panel = panel(browser, 1);
        SftpHostPickerActivity picker = enterKeys(openPicker(browser, panel), FilePeers.SECRET_KEY, false);
        // Waits until the bucket list shows exactly one bucket, photos, before picking row 0.
        await(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container).getView() instanceof ListView
                && ((ListView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getCount() == 1);
        pick(browser, (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView(), 0);
        // The listing must be exactly the folder trip followed by cat.jpg.
        await(() -> names(panel).equals(Arrays.asList("trip", "cat.jpg")));
        return panel;
    }

    /** The SFTP peer on the folder, stored as host "box", and terminal 7 open on it, in the session service. */
    private TerminalSession hostWithTerminal(File root) throws Exception {
        sftpPeer = FilePeers.sftpServer(root);
        // Rows are linked through the returned ids: identity first, then ssh_config with the
        // peer's port, then the host that points at that config.
        long identity = insert("identity", "username", FilePeers.USER, "password", FilePeers.PASSWORD);
        long host = insert("hosts", "address", "127.0.0.1", "alias", "box", "ssh_config_id",
                insert("ssh_config", "port", sftpPeer.getPort(), "identity_id", identity));
        // the session service, as SessionManager binds it
        sessions = Robolectric.buildService(SessionStorageService.class);
        SessionStorageService service = sessions.get();
        // Makes binding to SessionStorageService return this instance's binder, so SessionManager
        // talks to this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, SessionStorageService.class), service.onBind(null));
        // The service is created only after the binding is in place.
        sessions.create();
        // a terminal open on the host (a local shell stands in for it) takes the paths a panel puts
        TerminalSession terminal = new TerminalSession(new LocalTransport(), "UTF-8", false);
        // The local transport is connected before the session is registered under id 7.
        terminal.connect();
        // Id 7 is used both for the allocated connection and for the session;
        // terminalFilePagePutsPaths later looks the session up by that id.
        service.allocateTerminalSession(7, new ActiveConnection(AppServices.getInstance().getHostsDBAdapter().getApplicationModel(host), 7));
        service.addTerminalSession(7, terminal, false);
        return terminal;
    }

    @Test
    public void browsesSshHostOverSftp() throws Exception {
        File root = Files.createTempDirectory("sftp").toFile();
        write(root, "docs/a.txt", 1);
        write(root, "a.bin", 1);
        write(root, "z.bin", 100);
        write(root, ".profile", 1);
        // Gives z.bin mode 644, so that the permission dialog has a known starting value.
        Files.setPosixFilePermissions(new File(root, "z.bin").toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        // Hidden files are off, so .profile must not appear in the listing.
        AppServices.getInstance().getSharedPreferences().edit().putBoolean("show_hidden_settings", false).commit();
        TerminalSession terminal = hostWithTerminal(root);
        // editing runs the editor as the new terminal's startup snippet, which is for signed-in pro users
        AppServices.getInstance().getSharedPreferences().edit().putString("sync_token", "token").commit();
        AppPreferences.getInstance().setProModeActive(true);

        SftpActivity browser = open();
        SftpBrowserFragment panel = panel(browser, 1);
        // Row 1 of the host picker is the stored host, as the "box" tab title confirms.
        pick(browser, openPicker(browser, panel), 1);
        String connecting = panel.getString(R.string.sftp_connect_to, FilePeers.USER + "@127.0.0.1:" + sftpPeer.getPort());
        // Captures the connecting overlay's text while it is shown, so that the wait can check it
        // disappears.
        View overlay = find(panel.getView(), view -> view.isShown() && view instanceof TextView && connecting.equals(((TextView) view).getText().toString()));
        await(() -> names(panel).contains("docs") && !overlay.isShown());
        assertEquals("box", tab(browser, 1));
        // .profile is absent because hidden files are off.
        assertEquals(Arrays.asList("docs", "a.bin", "z.bin"), names(panel));
        menu(panel, R.string.sort_size_menu);
        // Sorting by size puts z.bin (100 bytes) before a.bin (1 byte), and the folder stays
        // first.
        await(() -> names(panel).equals(Arrays.asList("docs", "z.bin", "a.bin")));
        menu(panel, R.string.search);
        ((EditText) panel.getView().findViewById(R.id.path_editText)).setText("z");
        // Search filters on the text typed into the path field, here leaving only z.bin; clearing
        // the text brings back the full list.
        assertEquals(Arrays.asList("z.bin"), names(panel));
        ((EditText) panel.getView().findViewById(R.id.path_editText)).setText("");

        row(panel, "docs").performClick();
        // Inside a folder, the first row is "..".
        await(() -> shows(panel, "/docs", "a.txt") && names(panel).get(0).equals(".."));
        row(panel, "..").performClick();
        await(() -> shows(panel, "/", "docs"));
        // Back and forward follow the navigation history: back from / returns to /docs, and
        // forward goes to / again.
        menu(panel, R.string.backward_sftp);
        await(() -> shows(panel, "/docs", "a.txt"));
        menu(panel, R.string.forward_sftp);
        await(() -> shows(panel, "/", "docs"));
        row(panel, "docs").performClick();
        await(() -> shows(panel, "/docs", "a.txt"));
        menu(panel, R.string.root_sftp);
        await(() -> shows(panel, "/", "docs"));
        row(panel, "docs").performClick();
        await(() -> shows(panel, "/docs", "a.txt"));
        menu(panel, R.string.put);
        // Put writes the panel's current path into the terminal of session 7.
        await(() -> terminal.getEmulator().getText().contains("/docs/"));
        // Copy path puts the file's full path on the clipboard.
        action(panel, "a.txt", R.id.copy_path);
        assertEquals("/docs/a.txt", ((android.content.ClipboardManager) browser.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        menu(panel, R.string.home_sftp);
        await(() -> shows(panel, "/", "docs"));

        menu(panel, R.string.new_dir_menu);
        // Each step waits for a new dialog. renamed and deleted hold the latest dialog so that the
        // next wait recognises a fresh one.
        ok(dialogAfter(null), "new");
        action(panel, "new", R.id.rename);
        ok(dialogAfter(null), "old");
        Dialog renamed = getLatestDialog();
        action(panel, "old", R.id.delete);
        ok(dialogAfter(renamed), null);
        // The folder must be gone both from the listing and from the disk.
        await(() -> !names(panel).contains("old") && !new File(root, "old").exists());

        Dialog deleted = getLatestDialog();
        action(panel, "z.bin", R.id.permission);
        Dialog mode = dialogAfter(deleted);
        // The dialog starts with the file's octal mode, 644 from the rw-r--r-- set earlier.
        assertEquals("644", ((EditText) mode.findViewById(R.id.editTextDialog)).getText().toString());
        ok(mode, "600");
        // 0600 is octal, the rw------- that the disk check expects.
        await(() -> panel.fileAdapter.getItem(names(panel).indexOf("z.bin")).getPermissions() == 0600);
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, "z.bin").toPath())));

        // "Edit in terminal": a stand-in editor, run on the host, adds a line to the file it is given
        File editor = new File(Files.createTempDirectory("bin").toFile(), "vi");
        // The script appends to root plus its argument; given /a.bin it writes to root + "/a.bin".
        Files.write(editor.toPath(), ("#!/bin/sh\necho edited >> " + root + "$1\n").getBytes());
        editor.setExecutable(true);
        action(panel, "a.bin", R.id.edit_in_terminal);
        // The dialog takes the editor command, which the new terminal then runs on the peer.
        ok(dialogAfter(mode), editor.getPath());
        // its terminal is the first to the peer over SSH: the user says yes to the host key
        await(() -> {
            // Settles the terminal each round, which answers the host key prompt, until the edit
            // has grown a.bin beyond its single byte.
            TerminalTestBase.settle(true);
            return new File(root, "a.bin").length() > 1;
        });
    }

    @Test
    public void terminalFilePagePutsPaths() throws Exception {
        File root = Files.createTempDirectory("sftp").toFile();
        write(root, "a.bin", 1);
        TerminalSession terminal = hostWithTerminal(root);
        // the app opens a terminal's screen once SessionManager knows the session (bound to the service)
        await(() -> SessionManager.getInstance().getTerminalSession(7) != null);
        // The extra value 7 names the session that hostWithTerminal registered.
        TerminalActivity screen = Robolectric.buildActivity(TerminalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TerminalActivity.class).putExtra("parameter_history", 7)).setup().get();
        ((ViewPager) screen.findViewById(R.id.terminal_view_pager)).setCurrentItem(0);
        // Page 0 of the terminal pager holds the file page.
        SftpBrowserFragment panel = panel(screen, 1);
        pick(screen, openPicker(screen, panel), 1);
        // a terminal that connects meanwhile takes the overlay away, out of the panel's fragments
        EventBus.getInstance().post(new SessionConnectEvent(SessionType.Terminal, null, null, 0));
        // The event removes the overlay fragment at once, before any wait.
        assertTrue(panel.getChildFragmentManager().getFragments().isEmpty());
        await(() -> names(panel).contains("a.bin"));
        action(panel, "a.bin", R.id.put_path);
        // Put path writes the file's full path into the terminal.
        await(() -> terminal.getEmulator().getText().contains("/a.bin"));
    }

    @Test
    public void browsesThisDevice() throws Exception {
        File home = home();
        // The files go under the external storage directory, which the local panel opens on.
        write(home, "Music/song.mp3", 1);
        write(home, "notes.txt", 5);
        SftpActivity browser = open();
        SftpBrowserFragment local = panel(browser, 0);
        // The local panel starts at home, showing ".." and then the entries.
        assertEquals(Arrays.asList("..", "Music", "notes.txt"), names(local));
        // no overlay is left on either panel
        assertTrue(local.getChildFragmentManager().getFragments().isEmpty() && panel(browser, 1).getChildFragmentManager().getFragments().isEmpty());
        // The tap goes through the window, so it would fail if something covered the row.
        tap(row(local, "Music"));
        await(() -> shows(local, home + "/Music", "song.mp3"));
        row(local, "..").performClick();
        await(() -> shows(local, home.getPath(), "notes.txt"));

        // a link to the folder it is in lists that folder again, with no step to go back over
        Files.createSymbolicLink(new File(home, "Music/here").toPath(), new File(".").toPath());
        write(home, "Old/a.txt", 1);
        row(local, "Music").performClick();
        await(() -> shows(local, home + "/Music", "here"));
        write(home, "Music/new.mp3", 1);
        row(local, "here").performClick();
        // new.mp3 was written after Music was listed, so seeing it shows that the link listed the
        // folder again.
        await(() -> names(local).contains("new.mp3"));
        menu(local, R.string.backward_sftp);
        // Back from that listing lands on home, where Old shows, rather than on the first Music
        // listing.
        await(() -> shows(local, home.getPath(), "Old"));

        // a refresh of a folder removed meanwhile fails after the user has left the screen
        row(local, "Old").performClick();
        await(() -> shows(local, home + "/Old", "a.txt"));
        new File(home, "Old/a.txt").delete();
        new File(home, "Old").delete();
        // Refresh starts a listing of the removed Old folder, and the panel's fragment is removed
        // before that listing ends.
        local.getSftpClient().refresh(local.getHiddenMode());
        browser.getSupportFragmentManager().beginTransaction().remove(local.getParentFragment()).commitNow();
        // the client's next step runs once that listing has ended
        local.getSftpClient().createFolder(home + "/later");
        // The folder appears only if the client goes on after the failed listing with no screen
        // attached.
        await(() -> new File(home, "later").exists());
    }

    @Test
    public void bucketPanel() throws Exception {
        AmazonS3Client s3 = startS3();
        SftpActivity browser = open();
        SftpBrowserFragment bucket = openBucket(browser);
        assertEquals("Local", tab(browser, 0));
        assertEquals("photos", tab(browser, 1));

        row(bucket, "cat.jpg").performClick();
        // Tapping a file in a bucket shows its size; "meow!" is 5 bytes.
        Dialog size = dialogAfter(null);
        assertEquals(bucket.getString(R.string.sftp_size, "5 B"), message(size));
        row(bucket, "cat.jpg").performLongClick();
        // a bucket has no terminal to edit in
        assertFalse(bucket.actionMode.getMenu().findItem(R.id.edit_in_terminal).isVisible());
        bucket.actionMode.getMenu().performIdentifierAction(R.id.rename, 0);
        ok(dialogAfter(size), "kitten.jpg");
        await(() -> names(bucket).contains("kitten.jpg"));
        // The old key must no longer exist on the proxy.
        assertFalse(s3.doesObjectExist("photos", "cat.jpg"));

        Dialog renamed = getLatestDialog();
        action(bucket, "kitten.jpg", R.id.change_storage_class);
        Dialog classes = dialogAfter(renamed);
        // The object starts in the standard class.
        assertTrue(((CompoundButton) find(classes, bucket.getString(R.string.sftp_storage_standard))).isChecked());
        find(classes, bucket.getString(R.string.sftp_storage_infrequent)).performClick();
        ok(classes, null);
        // STANDARD_IA is read through the proxy's handler, which keeps the storage class sent with
        // a copy.
        await(() -> "STANDARD_IA".equals(s3.getObjectMetadata("photos", "kitten.jpg").getStorageClass()));
    }

    @Test
    public void transfersBetweenPanels() throws Exception {
        AmazonS3Client s3 = startS3();
        File home = home();
        // A zero-byte file named trip blocks the folder that the download of trip needs.
        write(home, "trip", 0);
        write(home, "notes.txt", 5);
        SftpActivity browser = open();
        SftpBrowserFragment local = panel(browser, 0);
        SftpBrowserFragment bucket = openBucket(browser);

        // Download: the folder "trip" cannot be made where a file is; retry, then skip all.
        row(bucket, "trip").performLongClick();
        row(bucket, "cat.jpg").performClick();
        bucket.actionMode.getMenu().performIdentifierAction(R.id.send, 0);
        Dialog confirm = dialogAfter(null);
        // Two items: the folder trip, holding day1.jpg ("sunny", 5 bytes), and cat.jpg (5 bytes),
        // 10 B in all.
        assertEquals("Send 2 item(s), 10 B, to Local?", message(confirm));
        ok(confirm, null);
        // The failure dialog is recognised by its retry button.
        await(() -> getLatestDialog().findViewById(R.id.btnRetry) != null);
        Dialog failed = getLatestDialog();
        // The progress dialog is taken from the shown dialogs because it is not the latest one.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        failed.findViewById(R.id.btnRetry).performClick();
        // The retry fails again and shows a new dialog, where Skip all gives up the folder.
        dialogAfter(failed).findViewById(R.id.btnSkipAll).performClick();
        await(() -> new File(home, "cat.jpg").exists() && !progress.isShowing() && names(local).contains("cat.jpg"));
        // Progress ends at 50, since only cat.jpg's 5 of the 10 bytes arrived.
        assertEquals(50, progress.getProgress());

        action(local, "notes.txt", R.id.send);
        // The latest dialog is passed so that the wait picks up the new upload confirmation.
        ok(dialogAfter(getLatestDialog()), null);
        await(() -> s3.doesObjectExist("photos", "notes.txt") && names(bucket).contains("notes.txt"));
    }

    @Test
    public void awsImport() throws Exception {
        startS3();
        SftpActivity browser = open();
        SftpBrowserFragment panel = panel(browser, 0);
        ListView sources = openPicker(browser, panel);
        // Leaving the import before the keys are refused: the refusal still reaches the fields.
        EditText left = enterKeys(sources, "wrong", false).findViewById(R.id.editForAccessKey);
        ((SftpHostPickerActivity) sources.getContext()).onBackPressed();
        // The error is still set on the fields of the picker that was left.
        await(() -> left.getError() != null);
        SftpHostPickerActivity picker = enterKeys(sources, "wrong", true);
        await(() -> ((EditText) picker.findViewById(R.id.editForAccessKey)).getError() != null);
        SharedPreferences preferences = AppServices.getInstance().getSharedPreferences();
        // Wrong keys are not stored, even with saving switched on.
        assertFalse(preferences.contains("key_secret_s3"));

        ((EditText) picker.findViewById(R.id.editForSecretKey)).setText(FilePeers.SECRET_KEY);
        picker.findViewById(R.id.view_buckets_button).performClick();
        await(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AwsBucketsFragment);
        // After a successful import with saving on, key_secret_s3 exists but does not hold the
        // secret as typed. The default is the secret itself, so a missing key would also fail the
        // check.
        assertFalse(preferences.getString("key_secret_s3", FilePeers.SECRET_KEY).contains(FilePeers.SECRET_KEY));

        // The next import starts with the saved keys, and forgets them from its menu.
        ListView again = openPicker(browser, panel);
        SftpHostPickerActivity next = (SftpHostPickerActivity) again.getContext();
        shadowOf(again).performItemClick(again.getCount() - 1);
        await(() -> next.findViewById(R.id.editForSecretKey) != null);
        // The next picker fills the secret field with the saved secret as typed.
        assertEquals(FilePeers.SECRET_KEY, ((EditText) next.findViewById(R.id.editForSecretKey)).getText().toString());
        Dialog before = getLatestDialog();
        shadowOf(next).clickMenuItem(R.id.forget_aws_credentials);
        ok(dialogAfter(before), null);
        // Forgetting removes the stored secret and clears the field.
        await(() -> !preferences.contains("key_secret_s3"));
        assertEquals("", ((EditText) next.findViewById(R.id.editForSecretKey)).getText().toString());
    }
}
