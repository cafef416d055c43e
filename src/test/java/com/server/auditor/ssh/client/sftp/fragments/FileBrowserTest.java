package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.iaas.aws.AwsEndpoint;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.Shadows.shadowOf;

/** The file browser, opened from the launcher as a person would. */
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

    /** Taps the panel's host row: the host picker opens. */
    private SftpHostPickerActivity openPicker(SftpActivity browser, SftpBrowserFragment panel) {
        panel.getView().findViewById(R.id.host_picker_root).performClick();
        pickIntent = shadowOf(browser).getNextStartedActivity();
        return Robolectric.buildActivity(SftpHostPickerActivity.class, pickIntent).setup().get();
    }

    private void returnPick(SftpActivity browser, SftpHostPickerActivity picker) {
        assertTrue(picker.isFinishing());
        shadowOf(browser).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** In the picker: Amazon S3, the keys typed, "View buckets"; the buckets step opens. */
    private void enterKeys(SftpHostPickerActivity picker, String secret, boolean save) throws Exception {
        ListView hosts = (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        shadowOf(hosts).performItemClick(hosts.getCount() - 1);
        FilePeers.await(() -> picker.findViewById(R.id.view_buckets_button) != null);
        ((EditText) picker.findViewById(R.id.editForAccessKey)).setText(FilePeers.ACCESS_KEY);
        ((EditText) picker.findViewById(R.id.editForSecretKey)).setText(secret);
        ((android.widget.CompoundButton) picker.findViewById(R.id.save_credentials_switch)).setChecked(save);
        picker.findViewById(R.id.view_buckets_button).performClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) getLatestDialog();
    }

    private static void longPress(SftpBrowserFragment panel, String name, int action) throws Exception {
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.sftp_recyclerView);
        FilePeers.await(() -> list.findViewHolderForAdapterPosition(names(panel).indexOf(name)) != null);
        list.findViewHolderForAdapterPosition(names(panel).indexOf(name)).itemView.performLongClick();
        panel.actionMode.getMenu().performIdentifierAction(action, 0);
    }

    private static SftpActivity open() {
        SshNavigationDrawerActivity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        launcher.findViewById(R.id.navigation_files).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(SftpActivity.class, intent).setup().get();
    }

    private static SftpBrowserFragment panel(SftpActivity activity, int index) {
        return ((SftpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sftp_container)).getPanel(index);
    }

    private static List<String> names(SftpBrowserFragment panel) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < panel.fileAdapter.getItemCount(); i++) {
            names.add(panel.fileAdapter.getItem(i).getName());
        }
        return names;
    }

    private static void tap(SftpBrowserFragment panel, String name) throws Exception {
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.sftp_recyclerView);
        FilePeers.await(() -> names(panel).contains(name) && list.findViewHolderForAdapterPosition(names(panel).indexOf(name)) != null);
        list.findViewHolderForAdapterPosition(names(panel).indexOf(name)).itemView.performClick();
    }

    @Test
    public void browsesThisDevice() throws Exception {
        File home = Environment.getExternalStorageDirectory().getCanonicalFile();
        new File(home, "Music").mkdirs();
        Files.write(new File(home, "notes.txt").toPath(), "notes".getBytes());
        SftpActivity activity = open();
        SftpBrowserFragment local = panel(activity, 0);
        FilePeers.await(() -> names(local).contains("notes.txt"));
        System.out.println("HOME " + home + " " + local.getCurrentPath() + " " + names(local));
        tap(local, "Music");
        FilePeers.await(() -> local.getCurrentPath().equals(home + "/Music"));
        tap(local, "..");
        FilePeers.await(() -> local.getCurrentPath().equals(home.getPath()));
    }

    @Test
    public void bucketPanel() throws Exception {
        AmazonS3Client s3 = startS3();
        SftpActivity browser = open();
        SftpBrowserFragment panel = panel(browser, 1);
        FilePeers.await(() -> panel.getSftpManager() != null);
        SftpHostPickerActivity picker = openPicker(browser, panel);
        enterKeys(picker, FilePeers.SECRET_KEY, false);
        FilePeers.await(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container).getView() instanceof ListView
                && ((ListView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getCount() == 1);
        shadowOf((ListView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView()).performItemClick(0);
        returnPick(browser, picker);
        FilePeers.await(() -> names(panel).equals(java.util.Arrays.asList("trip", "cat.jpg")));
        assertEquals("photos", ((TabLayout) browser.findViewById(R.id.tabLayout)).getTabAt(1).getText().toString());
        assertEquals("Local", ((TabLayout) browser.findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());

        tap(panel, "cat.jpg");
        FilePeers.await(() -> getLatestDialog() != null && getLatestDialog().isShowing());
        assertEquals(panel.getString(R.string.sftp_size, "5 B"), shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();

        longPress(panel, "cat.jpg", R.id.rename);
        ((EditText) dialog().findViewById(R.id.editTextDialog)).setText("kitten.jpg");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FilePeers.await(() -> names(panel).contains("kitten.jpg"));
        assertFalse(s3.doesObjectExist("photos", "cat.jpg"));

        longPress(panel, "kitten.jpg", R.id.change_storage_class);
        FilePeers.await(() -> getLatestDialog().isShowing() && "kitten.jpg".equals(shadowOf(dialog()).getTitle().toString()));
        assertTrue(((RadioButton) find(dialog().getWindow().getDecorView(), panel.getString(R.string.sftp_storage_standard))).isChecked());
        find(dialog().getWindow().getDecorView(), panel.getString(R.string.sftp_storage_infrequent)).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FilePeers.await(() -> "STANDARD_IA".equals(s3.getObjectMetadata("photos", "kitten.jpg").getStorageClass()));
    }

    @Test
    public void awsImport() throws Exception {
        startS3();
        SftpActivity browser = open();
        SftpBrowserFragment panel = panel(browser, 0);
        FilePeers.await(() -> panel.getSftpManager() != null);
        SftpHostPickerActivity picker = openPicker(browser, panel);
        enterKeys(picker, "wrong", true);
        EditText accessKey = (EditText) picker.findViewById(R.id.editForAccessKey);
        FilePeers.await(() -> accessKey.getError() != null);
        SharedPreferences preferences = AppServices.getInstance().getSharedPreferences();
        assertFalse(preferences.contains("key_access_s3"));

        ((EditText) picker.findViewById(R.id.editForSecretKey)).setText(FilePeers.SECRET_KEY);
        picker.findViewById(R.id.view_buckets_button).performClick();
        FilePeers.await(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container) instanceof
                com.server.auditor.ssh.client.iaas.aws.fragments.AwsBucketsFragment);
        String saved = preferences.getString("key_secret_s3", null);
        assertNotNull(saved);
        assertFalse(saved.contains(FilePeers.SECRET_KEY));

        // The next import starts with the saved keys, and forgets them from its menu.
        SftpHostPickerActivity again = openPicker(browser, panel);
        ListView hosts = (ListView) again.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        shadowOf(hosts).performItemClick(hosts.getCount() - 1);
        FilePeers.await(() -> again.findViewById(R.id.editForSecretKey) != null);
        assertEquals(FilePeers.SECRET_KEY, ((EditText) again.findViewById(R.id.editForSecretKey)).getText().toString());
        shadowOf(again).clickMenuItem(R.id.forget_aws_credentials);
        ((android.support.v7.app.AlertDialog) getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FilePeers.await(() -> !preferences.contains("key_secret_s3"));
        assertEquals("", ((EditText) again.findViewById(R.id.editForSecretKey)).getText().toString());
    }

    private static android.view.View find(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
