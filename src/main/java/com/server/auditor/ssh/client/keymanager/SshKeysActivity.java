package com.server.auditor.ssh.client.keymanager;

import android.os.Bundle;

import com.server.auditor.ssh.client.SshBaseFragmentActivity;

/**
 * The keys screen the launcher opens: it shows SshKeysFragment, the list of stored keys.
 */
public class SshKeysActivity extends SshBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SshKeysFragment())
                    .commitNow();
        }
    }
}
