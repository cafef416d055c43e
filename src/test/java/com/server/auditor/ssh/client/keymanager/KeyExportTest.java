/*
 * Drives the key editor's three export actions under Robolectric: to a host over SSH, as an email
 * with attachments, and to a file in the export directory. The host test starts an in-process
 * Apache SSHD server on a free loopback port. Its commands run through /bin/sh with HOME pointed
 * at a temp directory, so the appended authorized_keys file can be read back. Both tests reach the
 * editor through addByHand, which uses the KeyScreens helpers to follow each activity as it
 * starts. The server field exists so the After method can stop it.
 */
package com.server.auditor.ssh.client.keymanager;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.utils.export.KeyExporter;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.server.auditor.ssh.client.keymanager.KeyScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stored key exported to a host over SSH, via email and to a file, from its edit screen. */
@RunWith(RobolectricTestRunner.class)
public class KeyExportTest {
    /**
     * Only the host-export test sets this; in the other test it stays null, which is why
     * stopServer checks it.
     */
    private SshServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // Passing true asks SSHD to close at once rather than waiting for open sessions.
            server.stop(true);
        }
    }

    /** Adds a key by hand with only its private key (and passphrase), then opens its edit screen. */
    private static SshKeyManagerChangeActivity addByHand(SshKeysActivity keys, String label, String privateKey, String passphrase) {
        shadowOf(keys).clickMenuItem(R.id.add_key);
        SshKeyManagerChangeActivity editor = follow(keys, SshKeyManagerChangeActivity.class);
        type(editor, R.id.editForTitleOfPublicKey, label);
        type(editor, R.id.editForPrivateKey, privateKey);
        type(editor, R.id.editForPassPhrase, passphrase);
        shadowOf(editor).clickMenuItem(R.id.save_key);
        // Flushes the main looper so the keys list shows the new row before it is tapped by label;
        // tap throws AssertionError if the label is missing.
        shadowOf(getMainLooper()).idle();
        tap(keys.findViewById(android.R.id.list), label);
        // Tapping the row reopens the editor for the stored key, and follow builds that started
        // activity.
        return follow(keys, SshKeyManagerChangeActivity.class);
    }

    @Test
    public void exportToHostAppendsToAuthorizedKeys() throws Exception {
        // Acts as the remote user's home; the export writes .ssh/authorized_keys under it.
        File home = Files.createTempDirectory("home").toFile();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, which is read back with getPort once the server has
        // started.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user name passes if the password is "secret", which matches the identity row
        // inserted below.
        server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        // Each exec request runs as /bin/sh -c with HOME exported first, so paths under ~ land in
        // the temp directory.
        server.setCommandFactory((channel, command) -> new ProcessShellFactory("/bin/sh", "/bin/sh", "-c",
                "export HOME=" + home + "; " + command).createShell(channel));
        server.start();
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The rows chain together: identity 7 gives user and password, ssh_config 7 gives the
        // server port, and the host "peer" uses that config.
        db.execSQL("INSERT INTO identity(_id, username, password) VALUES (?, ?, ?)", new Object[]{7, "user", "secret"});
        db.execSQL("INSERT INTO ssh_config(_id, port, identity_id) VALUES (?, ?, ?)", new Object[]{7, server.getPort(), 7});
        db.execSQL("INSERT INTO hosts(address, alias, ssh_config_id) VALUES (?, ?, ?)", new Object[]{"127.0.0.1", "peer", 7});
        // Each entry is {private, public}: the first key is unencrypted and the second is
        // encrypted with "pw".
        String[][] added = {rsaKey(null), rsaKey("pw")};
        SshKeysActivity keys = openKeys();

        for (int i = 0; i < 2; i++) {
            // Key 0 is saved with an empty passphrase and key 1 with "pw", matching how each was
            // written.
            SshKeyManagerChangeActivity editor = addByHand(keys, "key" + i, added[i][0], i == 0 ? "" : "pw");
            shadowOf(editor).clickMenuItem(R.id.export_to_host);
            SshKeyExpActivity hosts = follow(editor, SshKeyExpActivity.class);
            // The host list has no id here, so it is taken as the first child of the activity's
            // content view.
            tap((ListView) ((ViewGroup) hosts.findViewById(android.R.id.content)).getChildAt(0), "peer");
            // The export finishes asynchronously, so this polls until the host screen finishes,
            // for up to 1200 × 50 ms.
            waitFor(hosts::isFinishing);
        }
        // Both public keys must appear in export order, each ending in a newline, and without the
        // " test" comment that rsaKey adds.
        assertEquals((added[0][1] + "\n" + added[1][1] + "\n").replace(" test", ""),
                new String(Files.readAllBytes(new File(home, ".ssh/authorized_keys").toPath())));
    }

    @Test
    public void exportViaEmailAndToFile() throws Exception {
        String[] key = rsaKey("pw");
        // The label is a path, and only its last segment, id_work, names the exported files.
        SshKeyManagerChangeActivity editor = addByHand(openKeys(), "/storage/keys/id_work", key[0], "pw");
        shadowOf(editor).clickMenuItem(R.id.export_via_email);
        // The started activity is a chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Public key first, then private, both served through the app's FileProvider under its
        // "keys" path.
        assertEquals("[content://com.server.auditor.ssh.client.fileprovider/keys/id_work.pub, "
                + "content://com.server.auditor.ssh.client.fileprovider/keys/id_work]", files.toString());

        // File export writes to external storage, so both storage permissions are granted before
        // it runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(editor).clickMenuItem(R.id.export_to_file);
        assertEquals(key[1].replace(" test", ""), new String(Files.readAllBytes(
                new File(KeyExporter.getExportDirectory(), "id_work.pub").toPath())));
        // The private key file is only checked for a size that fits a full 1024-bit RSA PEM, not
        // for its exact bytes.
        assertTrue(new File(KeyExporter.getExportDirectory(), "id_work").length() > 800);
    }
}
