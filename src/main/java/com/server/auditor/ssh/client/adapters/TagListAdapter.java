/*
 * Backs a tag list that can be narrowed by typed text. items keeps every tag, and shown holds the
 * ones whose lowercased title contains the lowercased filter. Every row-facing method (count,
 * item, id, view, indexOf) reads shown. addItem reruns the current filter, so a new tag appears
 * only if it matches. Rows are checked text items whose check mark follows each tag's selection
 * when the adapter is checkable.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tags of the tag picker. All tags are kept; the rows are those whose title contains the
 * filter text. Checkable rows show each tag's selection.
 */
public class TagListAdapter extends BaseAdapter {
    private final Context context;
    private final List<TagDBModel> items;
    private final boolean checkable;
    /**
     * Starts as all tags, which matches the empty filter, since every title contains the empty
     * string.
     */
    private final List<TagDBModel> shown = new ArrayList<>();
    private String filter = "";

    public TagListAdapter(Context context, List<TagDBModel> items, boolean checkable) {
        this.context = context;
        this.items = new ArrayList<>(items);
        this.checkable = checkable;
        shown.addAll(items);
    }

    /** Every tag, the filtered-out ones too. */
    public List<TagDBModel> getItems() {
        return items;
    }

    public void addItem(TagDBModel tag) {
        items.add(tag);
        filter(filter);
    }

    public void removeItem(TagDBModel tag) {
        items.remove(tag);
        shown.remove(tag);
    }

    /** The tag's row, or -1 when it is not shown. */
    public int indexOf(TagDBModel tag) {
        return shown.indexOf(tag);
    }

    public void filter(String text) {
        // Stored lowercased so addItem can reapply it; titles are lowercased with the same default
        // locale before the contains test, so a title "Web" matches the filter "we".
        filter = text.toLowerCase(Locale.getDefault());
        shown.clear();
        for (TagDBModel tag : items) {
            if (tag.getTitle().toLowerCase(Locale.getDefault()).contains(filter)) {
                shown.add(tag);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the tags' database ids, not their positions in the list.
        return shown.get(position).getIdInDatabase();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_checked, parent, false));
        TagDBModel tag = shown.get(position);
        view.setText(tag.getTitle());
        // A non-checkable list never shows a check, whatever the tag's selection.
        view.setChecked(checkable && tag.isSelected());
        return view;
    }
}
