/*
 * Exercises key management from the launcher's Keys button: entering a key by hand, editing a
 * stored key, importing through a file chooser and through a storage search, opening key files and
 * links sent from other apps, and generating each key type. Each test starts from openKeys or from
 * an activity that Robolectric builds. It checks both what the screens show and what
 * getSshKeyDBAdapter stores. Keys come from rsaKey, so each run uses fresh 1024-bit RSA pairs.
 * Background work is awaited with waitFor, and UI updates posted to the main looper are flushed
 * with idle.
 */
package com.server.auditor.ssh.client.keymanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.valmenex.terminal.transport.ssh.keygen.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;

import static android.os.Looper.getMainLooper;
import static com.server.auditor.ssh.client.keymanager.KeyScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding, editing, importing, opening and generating keys, each from the launcher's Keys button. */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

    @Test
    public void addKeyByHand() throws Exception {
        SshKeysActivity keys = openKeys();
        shadowOf(keys).clickMenuItem(R.id.add_key);
        SshKeyManagerChangeActivity editor = follow(keys, SshKeyManagerChangeActivity.class);
        String[] key = rsaKey(null);
        type(editor, R.id.editForTitleOfPublicKey, "laptop");
        type(editor, R.id.editForPrivateKey, "not a key");
        // The save action is the first item in the editor toolbar's menu.
        MenuItem save = ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().getItem(0);
        // While the private key text is not a key, the save icon is half transparent (alpha 127 of
        // 255); it turns fully opaque once a real key is typed.
        assertEquals(127, save.getIcon().getAlpha());
        type(editor, R.id.editForPrivateKey, key[0]);
        assertEquals(255, save.getIcon().getAlpha());

        shadowOf(editor).clickMenuItem(R.id.save_key);

        // Saving finishes the editor at once, but the keys list only refreshes after the main
        // looper runs, as done below.
        assertTrue(editor.isFinishing());
        assertEquals("laptop", storedKeys().get(0).getLabel());
        // The private key text is stored exactly as typed.
        assertEquals(key[0], storedKeys().get(0).getPrivateKey());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((ListView) keys.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void editStoredKey() throws Exception {
        String[] key = rsaKey(null);
        // "work" is stored with its public key, while "home" has an empty one.
        AppServices.getInstance().getSshKeyApiAdapter().postItem(new SshKeyDBModel("work", "", key[0], key[1]));
        SshKeyDBModel home = new SshKeyDBModel("home", "", key[0], "");
        AppServices.getInstance().getSshKeyApiAdapter().postItem(home);
        SshKeysActivity keys = openKeys();
        tap(keys.findViewById(android.R.id.list), "home");
        SshKeyManagerChangeActivity editor = follow(keys, SshKeyManagerChangeActivity.class);
        // The size is read from the private key: 1024, the size rsaKey generates.
        assertEquals("1024", text(editor, R.id.key_size_text));
        // The passphrase field is hidden because this private key is not encrypted.
        assertEquals(View.GONE, editor.findViewById(R.id.passphrase_layout).getVisibility());
        // The missing public key is derived from the private one.
        assertEquals(key[1].replace(" test", ""), text(editor, R.id.editForPublicKey));

        type(editor, R.id.editForTitleOfPublicKey, "home laptop");
        shadowOf(editor).clickMenuItem(R.id.save_key);

        // Reads the row back by home's database id, so the derived public key is checked as it was
        // persisted.
        SshKeyDBModel saved = AppServices.getInstance().getSshKeyDBAdapter().getItemByLocalId(home.getIdInDatabase());
        assertEquals("home laptop", saved.getLabel());
        assertEquals(key[1].replace(" test", ""), saved.getPublicKey());
        // Editing updates the row in place: the count stays at two.
        assertEquals(2, storedKeys().size());
    }

    @Test
    public void importThroughTheChooserAndTheStorageSearch() throws Exception {
        // Both import paths read external storage, so both permissions are needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = Environment.getExternalStorageDirectory();
        String[] a = rsaKey(null);
        // id_a has a matching .pub file, while id_b and id_c under ssh/ have only private keys.
        write(new File(storage, "id_a"), a[0]);
        write(new File(storage, "id_a.pub"), a[1]);
        write(new File(storage, "ssh/id_b"), rsaKey(null)[0]);
        write(new File(storage, "ssh/id_c"), rsaKey(null)[0]);
        SshKeysActivity keys = openKeys();

        // File manager: one key, through the review screen.
        shadowOf(keys).clickMenuItem(R.id.import_key);
        // Accepting the dialog with no item picked takes the file-manager path; item 1 (below) is
        // the storage search.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Peeks rather than consumes, so follow can still take this intent and it can also be used
        // to route the chooser's result.
        Intent chooserIntent = shadowOf(keys).peekNextStartedActivity();
        SshKeyChooserActivity chooser = follow(keys, SshKeyChooserActivity.class);
        tap((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0), "id_a");
        // Feeds the chooser's result back to the keys list, as Android would for
        // startActivityForResult.
        shadowOf(keys).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        SshKeyManagerChangeActivity review = follow(keys, SshKeyManagerChangeActivity.class);
        // The review screen shows the public key from id_a.pub exactly, with its " test" comment,
        // unlike keys derived from a private key.
        assertEquals(a[1], text(review, R.id.editForPublicKey));
        shadowOf(review).clickMenuItem(R.id.save_key);
        assertEquals(a[1], storedKeys().get(0).getPublicKey());

        // Storage search: the keys picked are stored directly.
        shadowOf(keys).clickMenuItem(R.id.import_key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The search runs in the background, so this waits until the dialog titled "Choose keys"
        // is the latest one.
        waitFor(() -> "Choose keys".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        // Three of the four files are offered, including both under ssh/.
        assertEquals(3, found.getListView().getCount());
        tap(found.getListView(), new File(storage, "ssh/id_b").getPath());
        tap(found.getListView(), new File(storage, "ssh/id_c").getPath());
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // One key came from the review screen and two from the search, giving three.
        assertEquals(3, storedKeys().size());
        // Keys picked in the search are labelled with their full file path.
        assertEquals(new File(storage, "ssh/id_c").getPath(), storedKeys().get(2).getLabel());
    }

    @Test
    public void keyFileOpenedFromAnotherApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] key = rsaKey("secret");
        File file = new File(context.getFilesDir(), "shared_key");
        write(file, key[0]);
        // The same FileProvider authority and "keys" path that the email export uses.
        Uri content = Uri.parse("content://com.server.auditor.ssh.client.fileprovider/keys/shared_key");
        Intent fromFiles = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/octet-stream");
        // The key editor is the first activity that resolves an ACTION_VIEW of
        // application/octet-stream.
        assertEquals(SshKeyManagerChangeActivity.class.getName(), context.getPackageManager()
                .queryIntentActivities(fromFiles, 0).get(0).activityInfo.name);

        // The other app hands over the content itself; the app's provider answers the name query.
        shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(key[0].getBytes()));
        // Both URIs deliver the same encrypted key, and each save adds a row, so two keys end up
        // stored.
        for (Uri uri : new Uri[]{Uri.fromFile(file), content}) {
            SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                    new Intent(Intent.ACTION_VIEW, uri)).setup().get();
            assertEquals(key[0], text(editor, R.id.editForPrivateKey));
            // The passphrase field shows because the key was written encrypted with "secret".
            assertEquals(View.VISIBLE, editor.findViewById(R.id.passphrase_layout).getVisibility());
            type(editor, R.id.editForPassPhrase, "secret");
            shadowOf(editor).clickMenuItem(R.id.save_key);
            assertTrue(editor.isFinishing());
        }
        assertEquals(2, storedKeys().size());

        // Any other link is a host: a connection to it starts (here it is refused).
        ServiceController<SessionStorageService> service = Robolectric.buildService(SessionStorageService.class);
        // Routes bindService for SessionStorageService to the binder of a service that Robolectric
        // builds, so a connection can start.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SessionStorageService.class), service.get().onBind(null));
        service.create();
        // Opening and then closing a socket on port 0 yields a port with no listener, so a
        // connection to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Robolectric.buildActivity(SshKeyManagerChangeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ssh://yan@127.0.0.1:" + closed.getLocalPort()))).setup();
        // The failure arrives as a started activity with action "action_failed" and a message
        // containing "refused"; this polls until one appears.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && "action_failed".equals(next.getAction()) && next.getStringExtra("message").contains("refused");
        });
    }

    @Test
    public void generateKeyPairs() throws Exception {
        SshKeysActivity keys = openKeys();
        // One pass per KeyType; the later checks expect three types, in enum order.
        for (KeyType type : KeyType.values()) {
            shadowOf(keys).clickMenuItem(R.id.generate_key);
            SshKeyGenerateActivity form = follow(keys, SshKeyGenerateActivity.class);
            type(form, R.id.generate_key_label, type.name());
            ((Spinner) form.findViewById(R.id.generate_key_type)).setSelection(type.ordinal());
            // Lets the form react to the new type before the size field is filled in.
            shadowOf(getMainLooper()).idle();
            if (type == KeyType.RSA) {
                // Only RSA is given an explicit size here.
                type(form, R.id.generate_key_size, "1024");
            }
            form.findViewById(R.id.generate_key_button).performClick();
            // Generation finishes in the background; this waits until the form closes.
            waitFor(form::isFinishing);
        }
        assertEquals(3, ((ListView) keys.findViewById(android.R.id.list)).getAdapter().getCount());
        String[] types = {"ssh-rsa", "ssh-dss", "ecdsa-sha2-nistp256"};
        for (int i = 0; i < types.length; i++) {
            // Stored keys follow the order they were generated in, and SshKeyInfo reads each key's
            // type from the stored key itself.
            assertEquals(types[i], new SshKeyInfo(storedKeys().get(i)).getKeyType());
        }
        // Each underscore in LIKE matches exactly one character, so all three created_at values
        // must have the "YYYY-MM-DD HH:MM:SS" shape.
        assertEquals(3, DatabaseUtils.longForQuery(new DatabaseHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "SELECT count(*) FROM ssh_key WHERE created_at LIKE '____-__-__ __:__:__'", null));
    }
}
