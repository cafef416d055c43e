/*
 * Checks the snippet list that HostsActivity shows. One snippet and three port-knocking rows are
 * inserted into their tables, and the RecyclerView is laid out so view holders exist. Its rows are
 * read in order: a Snippets header, the snippet, a Port knocking header and the three sequences.
 * Each knocking expression is a comma-separated list of port:protocol steps, and the subtitles
 * show how each is parsed. It also checks list item equality and ids, and that a tap opens
 * SnippetPagerFragment.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.navigation.HostsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnippetChoiceTest {

    /**
     * Both tables take title and expression columns, so one helper fills either.
     */
    private static void insert(SQLiteDatabase db, String table, String title, String expression) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("expression", expression);
        db.insertOrThrow(table, null, values);
    }

    /**
     * The row at that position must be laid out, or findViewHolderForAdapterPosition returns null.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void snippetsAndPortKnockingAreListedAndATapPicksTheSnippet() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        insert(db, "snippet", "disk", "df -h");
        insert(db, "port_knockings", "open ssh", "22:tcp,1000:p, 53:UDP");
        insert(db, "port_knockings", "open web", "80:tcp, ,443:tcp");
        insert(db, "port_knockings", "named", "http:tcp");
        HostsActivity activity = Robolectric.buildActivity(HostsActivity.class).setup().get();
        activity.showSnippets();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        list.measure(0, 0);
        // A 2000-pixel-high layout fits all six rows, so each gets a view holder.
        list.layout(0, 0, 1000, 2000);

        // Six rows: two headers, one snippet and three knocking sequences.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Snippets", text(list, 0, R.id.header_text));
        assertEquals("disk", text(list, 1, R.id.item_title));
        assertEquals("df -h", text(list, 1, R.id.item_subtitle));
        assertEquals("Port knocking", text(list, 2, R.id.header_text));
        // For "22:tcp,1000:p, 53:UDP", a "p" step is a pause of that many milliseconds, the
        // protocol is shown in lowercase whatever its case, and the space after a comma is
        // ignored.
        assertEquals("tcp: 22, pause: 1000ms, udp: 53", text(list, 3, R.id.item_subtitle));
        // A blank step is skipped; a port that is no number blanks the line, as an unknown step does.
        assertEquals("tcp: 80, tcp: 443", text(list, 4, R.id.item_subtitle));
        assertEquals("", text(list, 5, R.id.item_subtitle));
        // Snippet 1 and port knocking 1 are different rows.
        assertNotEquals(list.getAdapter().getItemId(1), list.getAdapter().getItemId(3));
        // ListItem equality goes by content, both for headers with the same text and for snippet
        // items with equal fields.
        assertEquals(new SnippetItemsAdapter.ListItem("Snippets"), new SnippetItemsAdapter.ListItem("Snippets"));
        assertEquals(new SnippetItemsAdapter.ListItem(new SnippetItem(1, "disk", "df -h", false)),
                new SnippetItemsAdapter.ListItem(new SnippetItem(1, "disk", "df -h", false)));

        // Tapping the snippet replaces the list with the pager in the content frame.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SnippetPagerFragment);
    }
}
