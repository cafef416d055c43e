/*
 * Runs the host editor end to end. Rows are inserted straight into the app's SQLite database, and
 * the editor is opened in HostsActivity for a new host. Each click is followed by idling the main
 * looper and re-reading the fragment in the content frame, because attach buttons swap in picker
 * fragments and picking returns to the editor. Validation is checked through field errors and row
 * counts. The final save is checked with SQL across hosts, ssh_config, identity and tag_host, and
 * through the app's DB adapters.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.HostsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostEditorTest {
    /**
     * Opened through the app's DatabaseHelper, so inserts and queries here use the schema the
     * editor writes to.
     */
    private final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    private HostsActivity activity;

    /**
     * Takes column names and values in alternation; each value is stored as its string form.
     * insertOrThrow returns the new row id and throws on a constraint error.
     */
    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insertOrThrow(table, null, values);
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows. try-with-resources closes the cursor.
     */
    private String column(String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Runs pending main-thread work such as fragment transactions, then returns the view of
     * whatever fragment now fills the content frame.
     */
    private View screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Returns the fresh screen because a click may replace the editor with a picker or bring it
     * back.
     */
    private View click(View view, int id) {
        view.findViewById(id).performClick();
        return screen();
    }

    /**
     * Clicking the first row of a picker chooses it and returns to the editor.
     */
    private View pickFirst(View picker) {
        ((ListView) picker.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        return screen();
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    @Test
    public void hostIsSavedWithCredentialsMoshTagsAndJumpHosts() {
        // One key, one visible identity, one tag and one jump host, so position 0 in each picker
        // is the row inserted here.
        long key = insert("ssh_key", "label", "work key", "private_key", "PRIVATE");
        insert("identity", "title", "admin", "username", "root", "is_visible", 1);
        long jumpConfig = insert("ssh_config", "port", 22);
        long jump = insert("hosts", "address", "jump.example.com", "ssh_config_id", jumpConfig);
        insert("tags", "title", "prod");
        // editHost(null) opens the editor for a new host.
        activity = Robolectric.buildActivity(HostsActivity.class).setup().get();
        activity.editHost(null);
        View editor = screen();
        type(editor, R.id.host_address, "db.example.com");

        // A saved identity is attached and detached again.
        editor = pickFirst(click(editor, R.id.attach_identity_button));
        assertEquals("admin", ((TextView) editor.findViewById(R.id.identity_text_view)).getText().toString());
        // With an identity attached, the username field is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.username_edit_text).getVisibility());
        editor = click(editor, R.id.detach_identity_button);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.username_edit_text).getVisibility());

        // The username is checked before anything is stored.
        type(editor, R.id.username_edit_text, "bad user");
        editor = click(editor, R.id.host_save);
        assertNotNull(((EditText) editor.findViewById(R.id.username_edit_text)).getError());
        // The one row is the jump host inserted above, so no new host was written.
        assertEquals("1", column("SELECT count(*) FROM hosts"));

        type(editor, R.id.username_edit_text, "deploy");
        type(editor, R.id.password_edit_text, "secret");
        // A port that does not parse is refused on its field, before anything is stored.
        type(editor, R.id.host_port, "99999999999");
        editor = click(editor, R.id.host_save);
        assertNotNull(((EditText) editor.findViewById(R.id.host_port)).getError());
        // Still only the jump host and the inserted identity: the typed username and password were
        // not stored either.
        assertEquals("1|1", column("SELECT (SELECT count(*) FROM hosts) || '|' || (SELECT count(*) FROM identity)"));
        type(editor, R.id.host_port, "2222");
        // Attaching a key swaps the attach button for detach. Detaching clears the label and
        // restores attach, and the key is attached again for the save.
        editor = pickFirst(click(editor, R.id.attach_key_button));
        assertEquals("work key", ((TextView) editor.findViewById(R.id.key_text_view)).getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.attach_key_button).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.detach_key_button).getVisibility());
        editor = click(editor, R.id.detach_key_button);
        assertEquals("", ((TextView) editor.findViewById(R.id.key_text_view)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.attach_key_button).getVisibility());
        editor = pickFirst(click(editor, R.id.attach_key_button));

        // Mosh is switched on and given a server command; both are read back from ssh_config after
        // the save.
        editor = click(editor, R.id.checkbox_use_mosh);
        type(editor, R.id.mosh_command_edit_text, "mosh-server new -p 60001");

        // Selects the first tag in the picker; the add item then confirms and returns to the
        // editor.
        pickFirst(click(editor, R.id.host_tags));
        Fragment tags = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        tags.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        editor = screen();
        assertEquals("Tags: prod", ((TextView) editor.findViewById(R.id.host_tags)).getText().toString());

        // The chain button opens a list dialog; item 0 is the jump host, the only host stored so
        // far.
        editor.findViewById(R.id.chain_add).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(editor, R.id.host_save);

        // The new host is found by its address, then its ssh_config id leads to the config and its
        // identity.
        long host = Long.parseLong(column("SELECT _id FROM hosts WHERE address='db.example.com'"));
        String config = column("SELECT ssh_config_id FROM hosts WHERE _id=" + host);
        assertEquals("2222|1|mosh-server new -p 60001", column("SELECT port || '|' || is_use_mosh || '|' || mosh_server_command FROM ssh_config WHERE _id=" + config));
        // The identity row carries the typed username, the password and the attached key's id.
        assertEquals("deploy|secret|" + key, column("SELECT username || '|' || password || '|' || ssh_key_id FROM identity"
                + " WHERE _id=(SELECT identity_id FROM ssh_config WHERE _id=" + config + ")"));
        assertEquals("prod", column("SELECT t.title FROM tag_host l JOIN tags t ON t._id=l.tag_id WHERE l.host_id=" + host));
        // What the launcher reads for the connection: the mosh settings and the jump host.
        Host saved = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(host);
        assertTrue(saved.getSshProperties().isUseMosh());
        assertEquals(Long.valueOf(jump), AppServices.getInstance().getChainHostsDBAdapter()
                .getChainHostAppModelByConfigId(saved.getSshProperties().getDbId()).getHostList().get(0).getHostId());
    }
}
