/*
 * Shows the keys not marked deleted, opens the change screen to edit one or add one, and offers
 * import and generation from its menu. The list reloads on every resume and on each
 * ACTION_REFRESH_KEYS local broadcast; that receiver is registered from onCreate until onDestroy.
 * Import needs storage permission: with it the import dialog shows at once, otherwise the dialog
 * waits for a granted permission result. A file chosen for import comes back through
 * onActivityResult and goes to review.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.PermissionUtils;

/**
 * The stored keys: tap one to edit it; the menu adds one by hand, imports (file chooser or
 * storage search) or generates one. Reloads whenever a key screen broadcasts a change.
 */
public class SshKeysFragment extends ListFragment {
    /**
     * Local broadcast action; the generate screen sends it after storing a key so this list
     * reloads.
     */
    static final String ACTION_REFRESH_KEYS = "com.valmenex.gloria.SA_REFRESH_SSH_KEYS";
    /**
     * Request code whose result onActivityResult treats as a chosen key file.
     */
    static final int REQUEST_CHOOSE_FILE = 12;
    /**
     * Request code of the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 13;

    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered here and removed in onDestroy, so a broadcast still reloads the list while
        // the fragment is stopped, but not after it is destroyed.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mRefreshReceiver, new IntentFilter(ACTION_REFRESH_KEYS));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        // Builds a fresh adapter each time. Rows show each SshKeyDBModel's toString, as
        // ArrayAdapter does for plain objects.
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                AppServices.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Reads the model from the adapter, so the tapped row and the key always match, even after
        // a reload.
        SshKeyDBModel key = (SshKeyDBModel) l.getItemAtPosition(position);
        // Uses action "edit" with the key and its database id; the add menu item opens the same
        // screen with action "new".
        Intent intent = new Intent(getContext(), SshKeyManagerChangeActivity.class).setAction("edit");
        intent.putExtra("ssh_key_extra", key);
        intent.putExtra("idOfKeyOfDataBase", key.getIdInDatabase());
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ssh_keys_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_key:
                startActivity(new Intent(getContext(), SshKeyManagerChangeActivity.class).setAction("new"));
                return true;
            case R.id.import_key:
                if (PermissionUtils.hasStoragePermission(getContext())) {
                    showImportDialog();
                } else {
                    PermissionUtils.requestStoragePermission(this, REQUEST_STORAGE);
                }
                return true;
            case R.id.generate_key:
                startActivity(new Intent(getContext(), SshKeyGenerateActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked. A denied prompt, or a cancelled one with empty
        // results, does nothing.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showImportDialog();
        }
    }

    private void showImportDialog() {
        KeyImportHelper helper = new KeyImportHelper(getContext(), this);
        helper.setSearchListener(() -> KeyImportHelper.searchSdCard(this));
        helper.showImportWayDialog();
    }

    /** A file picked in the chooser goes through the review screen before it is saved. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK && data != null) {
            // getPath of a file: URI is the file's path on disk.
            KeyImportHelper.reviewImport(this, data.getData().getPath());
        }
    }
}
