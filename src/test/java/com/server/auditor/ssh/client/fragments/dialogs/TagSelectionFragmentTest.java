/*
 * Drives the tag picker through one scenario inside a Robolectric activity. Two tags are stored
 * through the app's tag adapter, and the fragment gets a listener and a starting selection of
 * "db". It is then used through its filter field, floating button, text dialog, long-click rename
 * and delete and add menu items. The listener copies into the chosen and deleted fields, so
 * assertions see what the picker handed out, while storedTitles reads what was actually persisted.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagSelectionFragmentTest {
    /**
     * Gathers every list given to onTagsSelected; the final check expects it to hold exactly one
     * tag.
     */
    private final List<TagDBModel> chosen = new ArrayList<>();
    /**
     * Gathers lists given to onTagsDeleted; it stays empty through the undone delete and receives
     * "cache" only when the second delete is left to run out.
     */
    private final List<TagDBModel> deleted = new ArrayList<>();

    /**
     * Persists a tag through the item adapter before the picker is built, so it is already in
     * storage when the picker lists tags.
     */
    private TagDBModel storedTag(String title) {
        TagDBModel tag = new TagDBModel(title);
        AppServices.getInstance().getTagItemAdapter().postItem(tag);
        return tag;
    }

    /**
     * Reads titles of stored tags not marked deleted; the assertions expect them in creation order
     * (web, db, cache).
     */
    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (TagDBModel tag : AppServices.getInstance().getTagDBAdapter().getItemListWhichNotDeleted()) {
            titles.add(tag.getTitle());
        }
        return titles;
    }

    /**
     * Fills the text field of the most recent AlertDialog and presses its positive button. It
     * serves both the new-tag dialog and the rename dialog; after a refused rename the test
     * answers again without another long click.
     */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tagsAreCreatedRenamedFilteredDeletedWithUndoAndOnlyTheSelectedAreChosen() {
        storedTag("web");
        TagDBModel db = storedTag("db");
        // setup() takes the activity through create, start and resume, so its content view can
        // host the fragment.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TagSelectionFragment picker = new TagSelectionFragment();
        // The listener and the starting selection, db, are handed over before the fragment is
        // attached.
        picker.showTagPicker(new TagSelectionFragment.TagSelectionListener() {
            @Override
            public void onTagsDeleted(List<TagDBModel> tags) {
                deleted.addAll(tags);
            }

            @Override
            public void onTagsSelected(List<TagDBModel> tags) {
                chosen.addAll(tags);
            }
        }, Collections.singletonList(db));
        // commitNow attaches synchronously, so getView() is not null right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        View view = picker.getView();
        ListView list = view.findViewById(R.id.list_view);
        EditText filter = view.findViewById(R.id.editTextTagsFilter);

        // Filter, then create a tag from the filter text: it is stored and selected.
        filter.setText("w");
        // Only "web" contains "w", so one row of the two is left.
        assertEquals(1, list.getAdapter().getCount());
        view.findViewById(R.id.fab).performClick();
        answer("cache");
        // Creating the tag clears the filter, which is why all three rows come back.
        assertEquals("", filter.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("web", "db", "cache"), storedTitles());

        // Renaming to a taken name is refused; another name is stored.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer("db");
        assertEquals(Arrays.asList("web", "db", "cache"), storedTitles());
        answer("www");
        assertEquals(Arrays.asList("www", "db", "cache"), storedTitles());

        // Delete the selected (db, cache), undo, then delete for good.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        assertEquals(1, list.getAdapter().getCount());
        // Idling the main looper lets the snackbar appear, so its action view can be found.
        shadowOf(Looper.getMainLooper()).idle();
        View undo = activity.findViewById(android.support.design.R.id.snackbar_action);
        undo.performClick();
        // Five idle seconds let any snackbar timeout pass; after undo, all rows are back and no
        // deletion was reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("www", "db", "cache"), storedTitles());
        assertEquals(0, deleted.size());

        // Position 1 is db; the click deselects it, so the next delete removes only cache.
        list.performItemClick(null, 1, 0);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // This time the snackbar runs out untouched, so the delete reaches storage and the
        // listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("www", "db"), storedTitles());
        assertEquals("cache", deleted.get(0).getTitle());

        // Done hands on the selected tags only.
        list.performItemClick(null, 0, 0);
        // The click on position 0 selected www, and db was deselected earlier, so the add item
        // passes a single tag.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        assertEquals(1, chosen.size());
        assertEquals("www", chosen.get(0).getTitle());
    }
}
