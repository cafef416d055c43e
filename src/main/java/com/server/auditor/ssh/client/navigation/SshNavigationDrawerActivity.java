/*
 * Wires each launcher button to a start. Most buttons open another activity with an explicit
 * intent and no extras. The local terminal button builds a one-off Host with LocalProperties for
 * the resolved shell path and passes it to TerminalLauncher.connect.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.keymanager.SshKeysActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.portforwarding.PortForwardingRulesActivity;
import com.server.auditor.ssh.client.settings.SettingsActivity;
import com.server.auditor.ssh.client.sftp.SftpActivity;
import com.server.auditor.ssh.client.ssh.TerminalLauncher;
import com.server.auditor.ssh.client.utils.settings.ShellPathResolver;

/**
 * The launcher screen: one entry for each top-level part of the app.
 */
public class SshNavigationDrawerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // This activity keeps no state of its own. The local terminal button below builds a fresh
        // Host on every tap, and the one-argument LocalProperties leaves its colour scheme,
        // charset and startup snippet null.
        findViewById(R.id.navigation_keys).setOnClickListener(v -> startActivity(new Intent(this, SshKeysActivity.class)));
        // a terminal on the device's shell (the "bash_bin" setting, else the system shell)
        findViewById(R.id.local_terminal_button).setOnClickListener(v -> TerminalLauncher.connect(this,
                new Host("localhost", getString(R.string.local_terminal),
                        new LocalProperties(ShellPathResolver.resolve(this, "bash_bin")))));
        // Each tap starts a new instance of the hosts screen, whose onCreate shows the hosts list.
        findViewById(R.id.navigation_hosts).setOnClickListener(v -> startActivity(new Intent(this, HostsActivity.class)));
        findViewById(R.id.port_forwarding_button).setOnClickListener(v ->
                startActivity(new Intent(this, PortForwardingRulesActivity.class)));
        findViewById(R.id.navigation_files).setOnClickListener(v -> startActivity(new Intent(this, SftpActivity.class)));
        findViewById(R.id.settings_button).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }
}
