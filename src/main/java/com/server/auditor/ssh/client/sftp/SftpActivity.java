/*
 * Shows the file browser screen: it sets the layout, toolbar and title, then puts a new
 * SftpFragment into the container on the first creation.
 */
package com.server.auditor.ssh.client.sftp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

/** The file browser's screen: a toolbar, the panels' tab row and the two-panel browser. */
public class SftpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sftp);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.sftp_files);
        // On a re-creation the fragment manager restores the fragment itself, so adding one again
        // here would stack a second browser.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.sftp_container, new SftpFragment()).commit();
        }
    }
}
