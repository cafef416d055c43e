package com.server.auditor.ssh.client;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's own screens (key editor, host picker): an AppCompatActivity.
 */
public class SshBaseFragmentActivity extends AppCompatActivity {
}
