/*
 * Backs a RecyclerView of SFTP listing entries, inflating one sa_sftp_item row per entry and
 * binding it with its selection state, the "more info" preference and a one-time highlight of the
 * first row. The rows come from visibleItems. Search works by copying that list into allItems with
 * backupItems(). filter() then rebuilds visibleItems from the copy by case-insensitive name match,
 * and restoreItems() puts the full copy back. A SharedPreferences listener keeps showMoreInfo
 * current until unregisterListener() is called.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.HostPickerCallback;
import com.server.auditor.ssh.client.models.holders.SftpItemViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SftpFilesAdapter
        extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list object, so filter() and restoreItems()
     * clear and refill that same list.
     */
    private List<TerminalTransport> visibleItems = new ArrayList<>();
    /**
     * Snapshot used by search; it stays empty until backupItems() runs, so filtering before a
     * backup leaves no rows.
     */
    private final List<TerminalTransport> allItems = new ArrayList<>();
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private boolean showMoreInfo;
    private HostPickerCallback itemListener;
    private boolean highlightFirst = true;
    private long animationDelay = 300;

    public SftpFilesAdapter(Context context, List<TerminalTransport> files, HostPickerCallback itemListener) {
        super();
        visibleItems = files;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        showMoreInfo = preferences.getBoolean("more_info_for_files", true);
        // The method reference is kept in a field so unregisterListener() passes the same listener
        // instance; writing this::onPreferenceChanged again would create a different object.
        preferenceListener = this::onPreferenceChanged;
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        this.itemListener = itemListener;
    }

    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key matters, with the same default of true as the constructor. No refresh is
        // requested, so rows pick up the new value when they are next bound.
        if (key.equals("more_info_for_files")) {
            showMoreInfo = sharedPreferences.getBoolean(key, true);
        }
    }

    public TerminalTransport getItem(int position) {
        return visibleItems.get(position);
    }

    public SftpItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sa_sftp_item, parent, false);
        return new SftpItemViewHolder(layout, itemListener);
    }

    /**
     * Drops selected positions that now fall past the end of the list. For example, after a filter
     * shrinks the list from 10 rows to 3, a selection at 5 is cleared and one at 2 is kept.
     */
    public void removeStaleSelections() {
        if (getSelectedItemCount() > 0) {
            for (int stale : getSelectedPositions()) {
                if (stale >= visibleItems.size()) {
                    clearSelection(stale);
                }
            }
        }
    }

    public void setAnimationDelay(long delay) {
        this.animationDelay = delay;
    }

    /**
     * The first-row highlight is used once: the flag is cleared after row 0 is bound, so later
     * rebinds of row 0 are plain until setHighlightFirst(true) is called.
     */
    public void bindItem(SftpItemViewHolder holder, int position) {
        TerminalTransport item = visibleItems.get(position);
        holder.bindSelection(item, isSelected(position));
        holder.bind(item, showMoreInfo, highlightFirst && position == 0);
        if (highlightFirst && position == 0) {
            highlightFirst = false;
        }
    }

    /**
     * Matches against the backed-up allItems with the default locale. For example, query "Log"
     * becomes "log", so "access.LOG" matches and "notes.txt" does not. An empty query matches
     * every backed-up entry.
     */
    public void filter(String query) {
        query = query.toLowerCase(Locale.getDefault());
        visibleItems.clear();
        List<TerminalTransport> result = new ArrayList<>();
        for (TerminalTransport file : allItems) {
            String filename = file.getName().toLowerCase(Locale.getDefault());
            if (filename.contains(query)) {
                result.add(file);
            }
        }
        visibleItems.addAll(result);
        notifyDataSetChanged();
    }

    public void setHighlightFirst(boolean doHighlight) {
        highlightFirst = doHighlight;
    }

    public void unregisterListener() {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Must run before filter(); the header calls it when the search field gains focus.
     */
    public void backupItems() {
        allItems.clear();
        allItems.addAll(visibleItems);
    }

    public void restoreItems() {
        visibleItems.clear();
        visibleItems.addAll(allItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after filtering a row keeps the same id even though it now
        // shows a different entry.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SftpItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }
}
