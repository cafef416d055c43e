package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.SftpActivity;

/**
 * The launcher screen: one entry for each top-level part of the app.
 */
public class SshNavigationDrawerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        findViewById(R.id.navigation_files).setOnClickListener(v -> startActivity(new Intent(this, SftpActivity.class)));
    }
}
