/*
 * Lets the user pick tags from a list and create, rename or delete them, then hands the chosen
 * tags back to a TagSelectionListener. showTagPicker loads the non-deleted tags and records which
 * ones to preselect. onCreateView then builds the search field and list, marks those tags and
 * wires the click, long-click and menu handlers. Selection lives in each TagDBModel's selected
 * flag, and each change to it calls invalidateOptionsMenu so onPrepareOptionsMenu can show or hide
 * the delete item. A deletion is applied first to the adapter alone and reaches storage only when
 * the undo snackbar closes without an undo.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.TagListAdapter;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TagSelectionFragment extends BaseListFragment<TagDBModel> {

    /**
     * Rejects a whole insertion if any of its characters is not a letter or digit: returning ""
     * replaces the inserted text with nothing, while null keeps it as typed. Pasting "ab-c"
     * therefore inserts nothing, while pasting "abc1" goes through.
     */
    private static final InputFilter LETTER_OR_DIGIT_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Receives deletions and the final selection. It may be null, in which case deletions still
     * reach storage and the add item just closes the picker.
     */
    private TagSelectionListener listener;
    /**
     * Tags to preselect, copied in by showTagPicker and applied once in onCreateView.
     */
    private final List<TagDBModel> selectedTags = new ArrayList<>();
    /**
     * Set by the snackbar's undo action and read when the snackbar closes. deleteTags resets it so
     * that an earlier undo cannot cancel a later deletion.
     */
    private boolean pendingUndo;
    /**
     * Assigned in createAdapter and used by every handler here, so they all share one list and one
     * set of selection flags.
     */
    private TagListAdapter adapter;
    /**
     * Search box whose text seeds the name in the create dialog; it is cleared after a tag is
     * created.
     */
    private EditText filterText;

    /**
     * Looks among the tags whose deletion failed for one with the same title. If it finds one, it
     * marks that tag for sync again and returns it in place of the given model. With several
     * matches the last one wins, and with none the given model comes back unchanged.
     */
    private TagDBModel restoreDeletedTag(TagDBModel model) {
        List<TagDBModel> deletedTags = AppServices.getInstance().getTagDBAdapter()
                .getItemListDeleteFailed();

        for (TagDBModel tag : deletedTags) {
            if (model.getTitle().equals(tag.getTitle())) {
                tag.setStatus(BaseDBModel.STATUS_TO_SYNC);
                model = tag;
            }
        }

        return model;
    }

    private TagDBModel createTag(String title) {
        TagDBModel tag = new TagDBModel(title);
        // If the insert throws, the tag is swapped for a same-titled tag whose deletion failed, if
        // there is one; otherwise the new tag is returned without a database id.
        try {
            long tagId = AppServices.getInstance().getTagDBAdapter().add(tag);
            tag.setIdInDatabase(tagId);
        } catch (Exception e) {
            TagDBModel restored = restoreDeletedTag(tag);
            if (restored != null) {
                return restored;
            }
        }
        return tag;
    }

    private void showCreateTagDialog(Context context,
                                     final TagListAdapter adapter,
                                     final EditText editText) {
        // Prefills the dialog with the current search text, so typing a missing name and tapping
        // the fab creates it directly; the same letter-or-digit filter applies.
        final View view = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText input = view.findViewById(R.id.editTextDialog);
        input.setHint(R.string.new_tag);
        input.setFilters(new InputFilter[]{LETTER_OR_DIGIT_FILTER});
        input.setText(editText.getText());
        input.setSelection(input.getText().length());

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.create_new_tag)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The positive button's listener is replaced only after show(), since AlertDialog creates
        // its buttons only then.
        dialog.show();

        // Replaces the default handler so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            boolean success = validateAndSelectNewTag(input, adapter);
            if (success) {
                dialog.dismiss();
                // Clearing the search box also fires its TextWatcher, which filters the list with
                // an empty string.
                editText.getText().clear();
            }
        });
    }

    /**
     * Works like the create dialog but is prefilled with the tag's current title, and it closes
     * only when validateAndRenameTag accepts the new name.
     */
    private void showEditTagDialog(Context context,
                                   final TagDBModel tag,
                                   final TagListAdapter adapter) {
        final View view = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText input = view.findViewById(R.id.editTextDialog);
        input.setHint(R.string.new_tag);
        input.setFilters(new InputFilter[]{LETTER_OR_DIGIT_FILTER});
        input.setText(tag.getTitle());
        input.setSelection(input.getText().length());

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.edit_tag)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                {
                    boolean success = validateAndRenameTag(input, tag, adapter);

                    if (success) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Removes every selected tag from the list at once and offers an undo, while the storage
     * changes wait for the snackbar to close. The selection is read through getCount and getItem,
     * so it covers the tags the adapter currently exposes.
     */
    private void deleteTags(View rootView,
                            final TagListAdapter adapter) {
        // Tags are collected first and removed afterwards, so the removals do not shift the
        // indexes that the first loop walks.
        final ArrayList<TagDBModel> selectedTagsList = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TagDBModel tag = (TagDBModel) adapter.getItem(i);

            if (tag.isSelected()) {
                selectedTagsList.add(tag);
            }
        }

        for (TagDBModel tag : selectedTagsList) {
            adapter.removeItem(tag);
        }

        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();

        pendingUndo = false;

        if (adapter.getCount() == 0) {
            getEmptyView().setVisibility(View.VISIBLE);
        }

        Snackbar.make(rootView,
                rootView.getContext().getString(R.string.snack_delete_tags, selectedTagsList.size()),
                Snackbar.LENGTH_SHORT)
                .setAction(R.string.undo, v -> {
                    // Undo puts the same objects back with their selected flag still set, so the
                    // delete item reappears after invalidateOptionsMenu.
                    for (TagDBModel tag : selectedTagsList) {
                        adapter.addItem(tag);
                    }

                    adapter.notifyDataSetChanged();

                    pendingUndo = true;

                    getActivity().invalidateOptionsMenu();
                })
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Tags are removed from storage only if the deletion was not undone
                        if (!pendingUndo) {
                            // The tag-host links are read once. For each deleted tag, the links
                            // whose tag id matches its database id are deleted first, then the tag
                            // itself.
                            List<TagHostDBModel> relationsTagHost =
                                    AppServices.getInstance().getTagHostDBAdapter()
                                            .getItemListWhichNotDeleted();

                            for (TagDBModel tag : selectedTagsList) {
                                for (TagHostDBModel tagHost :
                                        relationsTagHost) {
                                    if (tagHost.getTagId() == tag
                                            .getIdInDatabase()) {
                                        AppServices.getInstance().getTagHostItemAdapter().deleteItem(tagHost);
                                    }
                                }
                                AppServices
                                        .getInstance()
                                        .getTagItemAdapter().deleteItem(tag);
                            }

                            // The listener hears of the deletion only after it has been applied to
                            // storage.
                            if (listener != null) {
                                listener.onTagsDeleted(selectedTagsList);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Marks each given tag as selected if adapter.indexOf finds it; tags not found, for which
     * indexOf gives -1, are skipped.
     */
    private void selectTags(List<TagDBModel> selectedTags, TagListAdapter adapter) {
        for (TagDBModel tag : selectedTags) {
            int position = adapter.indexOf(tag);
            if (position != -1) {
                ((TagDBModel) adapter.getItem(position)).setSelected(true);
            }
        }
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    /**
     * Accepts a non-empty trimmed name. If a tag with exactly that title exists, it is selected;
     * otherwise a new tag is created, added and selected. It returns false and shows an error only
     * for an empty name. Example: with "web" in the list, entering "web" just selects it, while
     * "Web" creates a new tag because titles are compared case-sensitively.
     */
    private boolean validateAndSelectNewTag(EditText input, TagListAdapter adapter) {
        String tagName = input.getText().toString().trim();
        boolean result = true;
        if (TextUtils.isEmpty(tagName)) {
            result = false;
            input.setError(input.getContext().getString(R.string.error_empty_tag_name));
        } else {
            TagDBModel targetTag = null;
            for (TagDBModel tag : adapter.getItems()) {
                if (tag.getTitle().equals(tagName)) {
                    targetTag = tag;
                    break;
                }
            }
            if (targetTag == null) {
                targetTag = createTag(tagName);
                adapter.addItem(targetTag);
            }
            targetTag.setSelected(true);

            getActivity().invalidateOptionsMenu();
            adapter.notifyDataSetChanged();
            // The list now holds at least one tag, so the empty view is hidden.
            getEmptyView().setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Rejects an empty name or one equal to any title in the list. Since the edited tag is itself
     * in the list, saving its unchanged title also counts as a duplicate. On success the title is
     * changed in place and stored through putItem.
     */
    private boolean validateAndRenameTag(EditText input, TagDBModel tag, TagListAdapter adapter) {
        String tagName = input.getText().toString().trim();
        boolean result = true;
        if (TextUtils.isEmpty(tagName)) {
            result = false;
            input.setError(input.getContext().getString(R.string.error_empty_tag_name));
        } else {
            for (TagDBModel editTag : adapter.getItems()) {
                if (editTag.getTitle().equals(tagName)) {
                    result = false;
                    input.setError(input.getContext().getString(R.string.error_duplicate_tag_name));
                    break;
                }
            }
        }
        if (result) {
            if (tag != null) {
                tag.setTitle(input.getText().toString());
                AppServices.getInstance().getTagItemAdapter().putItem(tag);
            }
            adapter.notifyDataSetChanged();
        }
        return result;
    }

    @NonNull
    private EditText createSearchField() {
        // Passing the content layout as root attaches the search panel to it, and findViewById
        // then searches that layout.
        View view = View.inflate(getActivity(), R.layout.tag_search_panel, getContentLayout());
        final EditText filterText = view.findViewById(R.id.editTextTagsFilter);

        filterText.setFilters(new InputFilter[]{LETTER_OR_DIGIT_FILTER});
        // Each edit filters the list and refreshes the menu, whose delete item is then recomputed
        // from the adapter.
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.filter(s.toString());
                getActivity().invalidateOptionsMenu();
            }
        });
        return filterText;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // items is the BaseListFragment list that showTagPicker fills through setItems, and the
        // adapter is kept in the field that all handlers use.
        adapter = new TagListAdapter(getActivity(), items, true);
        return adapter;
    }

    /**
     * Must run before the view is created, because onCreateView applies selectedTags only once.
     * The given collection's contents are copied, so the caller may change it afterwards.
     */
    public void showTagPicker(TagSelectionListener listener, Collection<TagDBModel> selectedTags) {
        this.listener = listener;
        setItems(AppServices.getInstance().getTagDBAdapter().getItemListWhichNotDeleted());
        this.selectedTags.clear();
        this.selectedTags.addAll(selectedTags);
    }

    @Override
    public int getTitleRes() {
        return R.string.select_tags;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupFab();

        FloatingActionButton fab = getFab();
        // Without a fab there is no way to open the create dialog, but tags can still be picked,
        // renamed and deleted.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreateTagDialog(getActivity(), adapter, filterText);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected to be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tags_manager_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View table = super.onCreateView(inflater, container, savedInstanceState);

        // A long press opens the rename dialog, and returning true consumes it so the click toggle
        // does not also run.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                TagDBModel tag = (TagDBModel) adapter.getItem(position);

                showEditTagDialog(getActivity(), tag,
                        adapter);
                return true;
            }
        });

        // The selection flags are set before the adapter is attached, so the first draw already
        // shows the preselected tags.
        filterText = createSearchField();
        selectTags(selectedTags, adapter);
        getListView().setAdapter(adapter);

        getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                TagDBModel tag = (TagDBModel) adapter.getItem(position);
                // Toggles the tag's selection; the menu and list are refreshed so the delete item
                // and row state follow it.
                tag.setSelected(!tag.isSelected());
                getActivity().invalidateOptionsMenu();
                adapter.notifyDataSetChanged();
            }
        });

        if (adapter.getCount() == 0) {
            getEmptyView().setVisibility(View.VISIBLE);
        } else {
            getEmptyView().setVisibility(View.GONE);
        }
        return table;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // The content layout serves as the snackbar's anchor.
                deleteTags(getContentLayout(), adapter);
                return true;
            case R.id.add:
                if (listener != null) {
                    // Only the selected tags are chosen, those the filter hides too.
                    List<TagDBModel> chosen = new ArrayList<>();
                    for (TagDBModel tag : adapter.getItems()) {
                        if (tag.isSelected()) {
                            chosen.add(tag);
                        }
                    }
                    listener.onTagsSelected(chosen);
                }
                // The picker closes whether or not a listener was set.
                close(getFragmentManager());
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Shows the delete item only when at least one tag the adapter exposes is selected.
        final ArrayList<TagDBModel> selectedTagsList = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TagDBModel tag = (TagDBModel) adapter.getItem(i);
            if (tag.isSelected()) {
                selectedTagsList.add(tag);
            }
        }

        if (selectedTagsList.isEmpty()) {
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.delete).setVisible(true);
        }
    }

    /**
     * Callback for the picker's results. onTagsDeleted is called after the tags have left storage,
     * and onTagsSelected is called with every selected tag when the add item is tapped.
     */
    public interface TagSelectionListener {
        void onTagsDeleted(List<TagDBModel> tags);
        void onTagsSelected(List<TagDBModel> tags);
    }
}
