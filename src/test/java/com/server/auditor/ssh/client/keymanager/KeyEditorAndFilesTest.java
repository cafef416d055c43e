/*
 * Drives SshKeyManagerChangeActivity under Robolectric, saving through its save_key menu item. It
 * reads back field errors, whether the activity is finishing, and the stored keys through the
 * KeyScreens helpers. Editors are opened three ways: a "new" intent, a tap on a stored key in
 * SshKeysActivity, and a VIEW intent on a key file. SshKeyFileImporter and KeyShareHelper are
 * called directly on temp files, and HostIntentParser gets VIEW intents.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.share.KeyShareHelper;
import com.server.auditor.ssh.client.utils.HostIntentParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static com.server.auditor.ssh.client.keymanager.KeyScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key editor's field checks, key file reading, and links read as hosts. */
@RunWith(RobolectricTestRunner.class)
public class KeyEditorAndFilesTest {

    /**
     * Opens a fresh editor, fills title and private key and saves once; the editor is returned so
     * callers can check errors or finishing.
     */
    private static SshKeyManagerChangeActivity newKey(String title, String privateKey) {
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                new Intent("new")).setup().get();
        type(editor, R.id.editForTitleOfPublicKey, title);
        type(editor, R.id.editForPrivateKey, privateKey);
        shadowOf(editor).clickMenuItem(R.id.save_key);
        return editor;
    }

    /**
     * Returns the error shown on the field, or null once a later save cleared it.
     */
    private static CharSequence error(SshKeyManagerChangeActivity editor, int field) {
        return ((EditText) editor.findViewById(field)).getError();
    }

    @Test
    public void editorChecksTheFieldsAndAsksBeforeADuplicateTitle() throws Exception {
        // With an empty title the title error is shown; the key error shows up once the title
        // passes.
        SshKeyManagerChangeActivity editor = newKey("", "not a key");
        assertEquals("Required field", error(editor, R.id.editForTitleOfPublicKey).toString());
        type(editor, R.id.editForTitleOfPublicKey, "same");
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertNull(error(editor, R.id.editForTitleOfPublicKey));
        assertEquals("Invalid key or passphrase", error(editor, R.id.editForPrivateKey).toString());
        // Neither failed save stored anything.
        assertTrue(storedKeys().isEmpty());

        String key = rsaKey(null)[0];
        newKey("same", key);
        // The second save under the same title stores nothing yet and asks in a dialog; its
        // positive button stores the duplicate.
        newKey("same", key);
        assertEquals(1, storedKeys().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, storedKeys().size());
    }

    @Test
    public void aWrongPassphraseIsRefusedAndAnEncryptedKeyWithoutOneShowsNoSize() throws Exception {
        // Element 0 is the private key, encrypted with passphrase "pw".
        String key = rsaKey("pw")[0];
        // Stored with an empty passphrase, so the editor opened from the list has the encrypted
        // key and no passphrase.
        AppServices.getInstance().getSshKeyApiAdapter().postItem(new SshKeyDBModel("stored", "", key, ""));
        File file = Files.createTempFile("key", "").toFile();
        write(file, key);
        SshKeysActivity keys = openKeys();
        tap(keys.findViewById(android.R.id.list), "stored");
        SshKeyManagerChangeActivity edit = follow(keys, SshKeyManagerChangeActivity.class);
        // Without the passphrase the encrypted key's size is unknown, so that row is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.keySizeLayout).getVisibility());
        SshKeyManagerChangeActivity add = Robolectric.buildActivity(SshKeyManagerChangeActivity.class, new Intent("new")).setup().get();
        type(add, R.id.editForTitleOfPublicKey, "added");
        type(add, R.id.editForPrivateKey, key);
        SshKeyManagerChangeActivity opened = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();

        // Same steps for a new key, an edited stored key and a key opened from a file. A wrong
        // passphrase keeps the editor open with an error; the right one saves and finishes it.
        for (SshKeyManagerChangeActivity editor : new SshKeyManagerChangeActivity[]{add, edit, opened}) {
            type(editor, R.id.editForPassPhrase, "wrong");
            shadowOf(editor).clickMenuItem(R.id.save_key);
            assertEquals("Invalid key or passphrase", error(editor, R.id.editForPrivateKey).toString());
            assertFalse(editor.isFinishing());
            type(editor, R.id.editForPassPhrase, "pw");
            shadowOf(editor).clickMenuItem(R.id.save_key);
            assertTrue(editor.isFinishing());
        }
        // The edited stored key plus the added and the opened one make three.
        assertEquals(3, storedKeys().size());
        // The first listed key now has "pw" saved with it.
        assertEquals("pw", storedKeys().get(0).getPassphrase());
    }

    @Test
    public void keyFilesAreReadWithThePublicKeyBesideOrDerived() throws Exception {
        File dir = Files.createTempDirectory("keys").toFile();
        String[] plain = rsaKey(null);
        write(new File(dir, "plain"), plain[0]);
        write(new File(dir, "encrypted"), rsaKey("pw")[0]);
        // 300 characters of text that is no key.
        write(new File(dir, "text"), new String(new char[300]).replace('\0', 'x'));
        SshKeyFileImporter importer = new SshKeyFileImporter();

        // With no .pub file beside it, the public key is derived from the private key; it matches
        // the generated line without its " test" comment.
        assertEquals(plain[1].replace(" test", ""), importer.importKey(dir + "/plain").getPublicKey());
        write(new File(dir, "plain.pub"), plain[1]);
        // Once plain.pub exists, its content is returned as written, comment included.
        assertEquals(plain[1], importer.importKey(dir + "/plain").getPublicKey());
        // An encrypted key with no .pub file gives an empty public key, since deriving one would
        // need the passphrase.
        assertEquals("", importer.importKey(dir + "/encrypted").getPublicKey());
        assertThrows(JSchException.class, () -> importer.importKey(dir + "/text"));

        // The storage search keeps key files of a plausible size only.
        assertTrue(KeyShareHelper.addIdentityFile(new JSch(), new File(dir, "plain")));
        assertFalse(KeyShareHelper.addIdentityFile(new JSch(), new File(dir, "text")));
    }

    @Test
    public void linksAreReadAsHosts() {
        // User, host and port of the telnet link survive in the parsed host's URI.
        assertEquals("telnet://root@example.com:2323", HostIntentParser.parseHost(
                new Intent(Intent.ACTION_VIEW, Uri.parse("telnet://root@example.com:2323"))).getUri().toString());
        // An ssh URI with no host yields null.
        assertNull(HostIntentParser.parseHost(new Intent(Intent.ACTION_VIEW, Uri.parse("ssh:"))));
    }
}
