/*
 * Sends a stored key's public half to a saved host. The user picks a host from a list, and the key
 * from the intent extra is appended over SSH to that host's authorized_keys, signing in with the
 * host's own password or key. The shell command ends by echoing a marker, and the output callback
 * decides success by looking for it. Connecting runs on a worker thread, and results come back
 * through runOnUiThread.
 */
package com.server.auditor.ssh.client.keymanager;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.terminal.transport.ssh.SshCredentials;
import com.valmenex.terminal.transport.ssh.exec.ShellHistoryTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Export to host: lists the saved hosts; the one tapped gets the key (extra "ssh_key_extra")
 * appended to its ~/.ssh/authorized_keys over SSH, with the host's own credentials.
 */
public class SshKeyExpActivity extends SshBaseFragmentActivity {
    /**
     * Printed by the last step of the command chain. Every step is joined with &&, so its presence
     * in the output means each earlier step succeeded.
     */
    private static final String DONE = "key-exported";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.export_to_host);
        final List<HostDBModel> hosts = AppServices.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();
        List<String> names = new ArrayList<>();
        for (HostDBModel host : hosts) {
            names.add(TextUtils.isEmpty(host.getAlias()) ? host.getAddress() : host.getAlias());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // hosts and names share order, so the tapped row's position picks the host whose id is
        // exported to.
        listView.setOnItemClickListener((parent, view, position, id) -> export(hosts.get(position).getIdInDatabase()));
        setContentView(listView);
    }

    private void export(long hostId) {
        SshKeyDBModel key = getIntent().getParcelableExtra("ssh_key_extra");
        Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(hostId);
        SshProperties ssh = host.getSshProperties();
        // Without SSH settings or a public key there is nothing to send, so it fails at once
        // without connecting.
        if (ssh == null || TextUtils.isEmpty(key.getPublicKey())) {
            Toast.makeText(this, R.string.export_to_host_failed, Toast.LENGTH_LONG).show();
            return;
        }
        String password = ssh.getIdentity() != null ? ssh.getIdentity().getPassword() : null;
        SshKeyDBModel login = ssh.getSshKey();
        final ShellHistoryTransport transport = new ShellHistoryTransport(host.getHost(), ssh.getPortOrDefaultValue(),
                ssh.getUser(), password, login != null ? login.getPrivateKey() : null,
                login != null ? login.getPassphrase() : null, null,
                new SshCredentials(login != null ? login.getPublicKey() : null), null, 15, 0, 0);
        // trim drops a trailing newline so the appended line holds the key alone. Each ' becomes
        // '\'' (close quote, escaped quote, reopen), so text x'y is sent as echo 'x'\''y' and the
        // shell keeps it literal.
        String line = key.getPublicKey().trim().replace("'", "'\\''");
        transport.configure("mkdir -p ~/.ssh && chmod 700 ~/.ssh && echo '" + line
                + "' >> ~/.ssh/authorized_keys && chmod 600 ~/.ssh/authorized_keys && echo " + DONE,
                output -> {
                    // Disconnects as soon as the command's output arrives, then hands the result
                    // to the UI thread, where toasts and finish must run.
                    transport.disconnect();
                    runOnUiThread(() -> onExported(output.contains(DONE)));
                });
        // Connecting does network work, so it runs off the main thread; a failing connect reports
        // failure the same way the callback would.
        new Thread(() -> {
            try {
                transport.connect();
            } catch (Exception e) {
                runOnUiThread(() -> onExported(false));
            }
        }).start();
    }

    private void onExported(boolean success) {
        Toast.makeText(this, success ? R.string.export_to_host_done : R.string.export_to_host_failed,
                Toast.LENGTH_LONG).show();
        // On failure the list stays open so another host can be tried.
        if (success) {
            finish();
        }
    }
}
