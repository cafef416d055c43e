package com.server.auditor.ssh.client.sftp.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.iaas.aws.AwsEndpoint;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsBucketsFragment;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.FilePeers;
import com.server.auditor.ssh.client.sftp.SftpActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;

import org.gaul.s3proxy.S3Proxy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    private Intent pickIntent;

    @After
    public void tearDown() throws Exception {
        if (s3Peer != null) {
            s3Peer.stop();
        }
    }

    private static File home() throws Exception {
        return Environment.getExternalStorageDirectory().getCanonicalFile();
    }

    private static SftpActivity open() {
        SshNavigationDrawerActivity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        launcher.findViewById(R.id.navigation_files).performClick();
        return Robolectric.buildActivity(SftpActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static SftpBrowserFragment panel(SftpActivity browser, int index) throws Exception {
        SftpBrowserFragment panel = ((SftpFragment) browser.getSupportFragmentManager().findFragmentById(R.id.sftp_container)).getPanel(index);
        await(() -> panel.getSftpManager() != null && !names(panel).isEmpty());
        return panel;
    }

    private static List<String> names(SftpBrowserFragment panel) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < panel.fileAdapter.getItemCount(); i++) {
            names.add(panel.fileAdapter.getItem(i).getName());
        }
        return names;
    }

    static View row(SftpBrowserFragment panel, String name) throws Exception {
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.sftp_recyclerView);
        await(() -> names(panel).contains(name) && list.findViewHolderForAdapterPosition(names(panel).indexOf(name)) != null);
        return list.findViewHolderForAdapterPosition(names(panel).indexOf(name)).itemView;
    }

    static void action(SftpBrowserFragment panel, int id) {
        panel.actionMode.getMenu().performIdentifierAction(id, 0);
    }

    /** Waits for a dialog other than the one given, showing. */
    static Dialog dialogAfter(Dialog previous) throws Exception {
        await(() -> getLatestDialog() != previous && getLatestDialog() != null && getLatestDialog().isShowing());
        return getLatestDialog();
    }

    static void ok(Dialog dialog, String text) {
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(text);
        }
        dialog.findViewById(android.R.id.button1).performClick();
    }

    /** The S3 stand-in, which the endpoint setting points the app at, with bucket "photos". */
    private AmazonS3Client startS3() throws Exception {
        s3Peer = FilePeers.s3();
        AppServices.getInstance().getSharedPreferences().edit()
                .putString(AwsEndpoint.KEY_S3_ENDPOINT, "http://127.0.0.1:" + s3Peer.getPort()).commit();
        AmazonS3Client s3 = AwsEndpoint.configure(new AmazonS3Client(new BasicAWSCredentials(FilePeers.ACCESS_KEY, FilePeers.SECRET_KEY)));
        s3.createBucket("photos");
        s3.putObject("photos", "cat.jpg", "meow!");
        s3.putObject("photos", "trip/day1.jpg", "sunny");
        return s3;
    }

    /** Taps the panel's host row; the host picker opens on its list. */
    ListView openPicker(SftpActivity browser, SftpBrowserFragment panel) {
        panel.getView().findViewById(R.id.host_picker_root).performClick();
        pickIntent = shadowOf(browser).getNextStartedActivity();
        SftpHostPickerActivity picker = Robolectric.buildActivity(SftpHostPickerActivity.class, pickIntent).setup().get();
        return (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Picks a row of the picker; the picker answers the browser and closes. */
    void pick(SftpActivity browser, ListView picker, int position) {
        shadowOf(picker).performItemClick(position);
        SftpHostPickerActivity activity = (SftpHostPickerActivity) picker.getContext();
        assertTrue(activity.isFinishing());
        shadowOf(browser).receiveResult(pickIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /** Amazon S3 in the picker, the keys typed, "View buckets". */
    private static SftpHostPickerActivity enterKeys(ListView picker, String secret, boolean save) throws Exception {
        SftpHostPickerActivity activity = (SftpHostPickerActivity) picker.getContext();
        shadowOf(picker).performItemClick(picker.getCount() - 1);
        await(() -> activity.findViewById(R.id.view_buckets_button) != null);
        ((EditText) activity.findViewById(R.id.editForAccessKey)).setText(FilePeers.ACCESS_KEY);
        ((EditText) activity.findViewById(R.id.editForSecretKey)).setText(secret);
        ((CompoundButton) activity.findViewById(R.id.save_credentials_switch)).setChecked(save);
        activity.findViewById(R.id.view_buckets_button).performClick();
        return activity;
    }

    /** Panel 1 on bucket "photos", chosen through the picker and the keys. */
    private SftpBrowserFragment openBucket(SftpActivity browser) throws Exception {
        SftpBrowserFragment panel = panel(browser, 1);
        SftpHostPickerActivity picker = enterKeys(openPicker(browser, panel), FilePeers.SECRET_KEY, false);
        await(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container).getView() instanceof ListView
                && ((ListView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getCount() == 1);
        pick(browser, (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView(), 0);
        await(() -> names(panel).equals(Arrays.asList("trip", "cat.jpg")));
        return panel;
    }

    private static View find(View root, String text) {
        return find(root, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    private static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an item of the panel's header menu. */
    private static void menu(SftpBrowserFragment panel, int title) {
        panel.getView().findViewById(R.id.buttonActionMenuHeader).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<View> windows = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        ListView items = (ListView) find(windows.get(windows.size() - 1), view -> view instanceof ListView);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(panel.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(panel.getString(title));
    }

    @Test
    public void browsesSshHostOverSftp() throws Exception {
        File root = java.nio.file.Files.createTempDirectory("sftp").toFile();
        new File(root, "docs").mkdirs();
        Files.write(new File(root, "docs/a.txt").toPath(), "a".getBytes());
        Files.write(new File(root, "a.bin").toPath(), new byte[1]);
        Files.write(new File(root, "z.bin").toPath(), new byte[100]);
        Files.setPosixFilePermissions(new File(root, "z.bin").toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        Files.write(new File(root, ".profile").toPath(), new byte[1]);
        AppServices.getInstance().getSharedPreferences().edit().putBoolean("show_hidden_settings", false).commit();
        org.apache.sshd.server.SshServer server = FilePeers.sftpServer(root);
        android.database.sqlite.SQLiteDatabase db = new com.server.auditor.ssh.client.database.DatabaseHelper(
                AppServices.getInstance().getContext()).getWritableDatabase();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("username", FilePeers.USER);
        row.put("password", FilePeers.PASSWORD);
        long identity = db.insert("identity", null, row);
        row.clear();
        row.put("port", server.getPort());
        row.put("identity_id", identity);
        long config = db.insert("ssh_config", null, row);
        row.clear();
        row.put("address", "127.0.0.1");
        row.put("alias", "box");
        row.put("ssh_config_id", config);
        db.insert("hosts", null, row);

        // the session service, as bound by SessionManager
        com.server.auditor.ssh.client.session.service.SessionStorageService service =
                Robolectric.buildService(com.server.auditor.ssh.client.session.service.SessionStorageService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(service, service.getClass()), service.onBind(null));
        SftpActivity browser = open();
        SftpBrowserFragment panel = panel(browser, 1);
        pick(browser, openPicker(browser, panel), 1);
        await(() -> names(panel).contains("docs"));
        assertEquals("box", ((TabLayout) browser.findViewById(R.id.tabLayout)).getTabAt(1).getText().toString());
        assertEquals(Arrays.asList("docs", "a.bin", "z.bin"), names(panel));
        menu(panel, R.string.sort_size_menu);
        await(() -> names(panel).equals(Arrays.asList("docs", "z.bin", "a.bin")));
        menu(panel, R.string.search);
        ((EditText) panel.getView().findViewById(R.id.path_editText)).setText("z");
        assertEquals(Arrays.asList("z.bin"), names(panel));
        ((EditText) panel.getView().findViewById(R.id.path_editText)).setText("");

        row(panel, "docs").performClick();
        await(() -> panel.getCurrentPath().equals("/docs") && names(panel).equals(Arrays.asList("..", "a.txt")));
        row(panel, "..").performClick();
        await(() -> panel.getCurrentPath().equals("/") && names(panel).contains("docs"));
        menu(panel, R.string.backward_sftp);
        await(() -> panel.getCurrentPath().equals("/docs") && names(panel).contains("a.txt"));
        menu(panel, R.string.forward_sftp);
        await(() -> panel.getCurrentPath().equals("/") && names(panel).contains("docs"));
        row(panel, "docs").performClick();
        await(() -> names(panel).contains("a.txt"));
        menu(panel, R.string.root_sftp);
        await(() -> panel.getCurrentPath().equals("/") && names(panel).contains("docs"));
        row(panel, "docs").performClick();
        await(() -> names(panel).contains("a.txt"));
        menu(panel, R.string.copy_path_menu);
        assertEquals("/docs/", ((android.content.ClipboardManager) panel.getActivity()
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        menu(panel, R.string.home_sftp);
        await(() -> panel.getCurrentPath().equals("/") && names(panel).contains("docs"));

        menu(panel, R.string.new_dir_menu);
        ok(dialogAfter(null), "new");
        row(panel, "new").performLongClick();
        action(panel, R.id.rename);
        ok(dialogAfter(null), "old");
        Dialog renamed = getLatestDialog();
        row(panel, "old").performLongClick();
        action(panel, R.id.delete);
        ok(dialogAfter(renamed), null);
        await(() -> !names(panel).contains("old") && !new File(root, "old").exists());

        Dialog deleted = getLatestDialog();
        row(panel, "z.bin").performLongClick();
        action(panel, R.id.permission);
        Dialog mode = dialogAfter(deleted);
        assertEquals("644", ((EditText) mode.findViewById(R.id.editTextDialog)).getText().toString());
        ok(mode, "600");
        await(() -> panel.fileAdapter.getItem(names(panel).indexOf("z.bin")).getPermissions() == 0600);
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, "z.bin").toPath())));
        server.stop(true);
    }

    @Test
    public void browsesThisDevice() throws Exception {
        File home = home();
        new File(home, "Music").mkdirs();
        Files.write(new File(home, "notes.txt").toPath(), "notes".getBytes());
        SftpBrowserFragment local = panel(open(), 0);
        assertEquals(Arrays.asList("..", "Music", "notes.txt"), names(local));
        row(local, "Music").performClick();
        await(() -> local.getCurrentPath().equals(home + "/Music"));
        row(local, "..").performClick();
        await(() -> local.getCurrentPath().equals(home.getPath()) && names(local).contains("notes.txt"));
    }

    @Test
    public void bucketPanel() throws Exception {
        AmazonS3Client s3 = startS3();
        SftpActivity browser = open();
        SftpBrowserFragment bucket = openBucket(browser);
        TabLayout tabs = (TabLayout) browser.findViewById(R.id.tabLayout);
        assertEquals("Local", tabs.getTabAt(0).getText().toString());
        assertEquals("photos", tabs.getTabAt(1).getText().toString());

        row(bucket, "cat.jpg").performClick();
        Dialog size = dialogAfter(null);
        assertEquals(bucket.getString(R.string.sftp_size, "5 B"), shadowOf((android.app.AlertDialog) size).getMessage().toString());

        row(bucket, "cat.jpg").performLongClick();
        action(bucket, R.id.rename);
        ok(dialogAfter(size), "kitten.jpg");
        await(() -> names(bucket).contains("kitten.jpg"));
        assertFalse(s3.doesObjectExist("photos", "cat.jpg"));

        Dialog renamed = getLatestDialog();
        row(bucket, "kitten.jpg").performLongClick();
        action(bucket, R.id.change_storage_class);
        Dialog classes = dialogAfter(renamed);
        assertTrue(((CompoundButton) find(classes.getWindow().getDecorView(), bucket.getString(R.string.sftp_storage_standard))).isChecked());
        find(classes.getWindow().getDecorView(), bucket.getString(R.string.sftp_storage_infrequent)).performClick();
        ok(classes, null);
        await(() -> "STANDARD_IA".equals(s3.getObjectMetadata("photos", "kitten.jpg").getStorageClass()));
    }

    @Test
    public void transfersBetweenPanels() throws Exception {
        AmazonS3Client s3 = startS3();
        File home = home();
        Files.write(new File(home, "trip").toPath(), new byte[0]);
        Files.write(new File(home, "notes.txt").toPath(), "notes".getBytes());
        SftpActivity browser = open();
        SftpBrowserFragment local = panel(browser, 0);
        SftpBrowserFragment bucket = openBucket(browser);

        // Download: the folder "trip" cannot be made where a file is; retry, then skip all.
        row(bucket, "trip").performLongClick();
        row(bucket, "cat.jpg").performClick();
        action(bucket, R.id.send);
        Dialog confirm = dialogAfter(null);
        assertEquals("Send 2 item(s), 10 B, to Local?", shadowOf((android.app.AlertDialog) confirm).getMessage().toString());
        ok(confirm, null);
        await(() -> getLatestDialog().findViewById(R.id.btnRetry) != null);
        Dialog failed = getLatestDialog();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        failed.findViewById(R.id.btnRetry).performClick();
        dialogAfter(failed).findViewById(R.id.btnSkipAll).performClick();
        await(() -> new File(home, "cat.jpg").exists() && !progress.isShowing() && names(local).contains("cat.jpg"));
        assertEquals(50, progress.getProgress());

        row(local, "notes.txt").performLongClick();
        action(local, R.id.send);
        ok(dialogAfter(getLatestDialog()), null);
        await(() -> s3.doesObjectExist("photos", "notes.txt") && names(bucket).contains("notes.txt"));
    }

    @Test
    public void awsImport() throws Exception {
        startS3();
        SftpActivity browser = open();
        SftpBrowserFragment panel = panel(browser, 0);
        SftpHostPickerActivity picker = enterKeys(openPicker(browser, panel), "wrong", true);
        EditText accessKey = (EditText) picker.findViewById(R.id.editForAccessKey);
        await(() -> accessKey.getError() != null);
        SharedPreferences preferences = AppServices.getInstance().getSharedPreferences();
        assertFalse(preferences.contains("key_secret_s3"));

        ((EditText) picker.findViewById(R.id.editForSecretKey)).setText(FilePeers.SECRET_KEY);
        picker.findViewById(R.id.view_buckets_button).performClick();
        await(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AwsBucketsFragment);
        assertFalse(preferences.getString("key_secret_s3", FilePeers.SECRET_KEY).contains(FilePeers.SECRET_KEY));

        // The next import starts with the saved keys, and forgets them from its menu.
        ListView again = openPicker(browser, panel);
        SftpHostPickerActivity next = (SftpHostPickerActivity) again.getContext();
        shadowOf(again).performItemClick(again.getCount() - 1);
        await(() -> next.findViewById(R.id.editForSecretKey) != null);
        assertEquals(FilePeers.SECRET_KEY, ((EditText) next.findViewById(R.id.editForSecretKey)).getText().toString());
        Dialog before = getLatestDialog();
        shadowOf(next).clickMenuItem(R.id.forget_aws_credentials);
        ok(dialogAfter(before), null);
        await(() -> !preferences.contains("key_secret_s3"));
        assertEquals("", ((EditText) next.findViewById(R.id.editForSecretKey)).getText().toString());
    }
}
