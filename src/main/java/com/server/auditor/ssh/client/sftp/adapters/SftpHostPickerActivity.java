/*
 * Shows a HostPickerFragment under a toolbar and returns the user's pick to the calling activity.
 * The activity is its own bucket and host listener. Either choice goes into the result Intent
 * under "bucket" or "host", is set with result code 9583, and the activity then finishes. When
 * started with the "is_in_terminal" extra, it runs full screen with an overlaid action bar.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.fragments.picker.host.HostChooserDialog;
import com.server.auditor.ssh.client.fragments.picker.host.HostPickerFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

public class SftpHostPickerActivity extends SshBaseFragmentActivity
        implements HostChooserDialog.OnBucketChosenListener, HostChooserDialog.HostChosenListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this has to come
        // ahead of super.onCreate() and setContentView().
        if (getIntent().getBooleanExtra("is_in_terminal", false)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sftp_host_picker_layout);
        initToolbar();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, HostPickerFragment.newInstance(this, this));
        fragmentTransaction.commit();
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.host_picker_connect_to);
    }

    @Override
    public void onBucketChosen(HostBucketWrapper bucket) {
        Intent data = new Intent();
        data.putExtra("bucket", bucket);
        // Both picks use this same code, so the caller tells them apart by which extra is present,
        // not by the code.
        setResult(9583, data);
        finish();
    }

    @Override
    public void onHostChosen(Host selectedHost) {
        Intent data = new Intent();
        data.putExtra("host", selectedHost);
        setResult(9583, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts like back and finishes without setting a result, so the caller
            // gets the default cancelled result.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
