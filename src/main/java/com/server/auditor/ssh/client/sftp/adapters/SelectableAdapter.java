/*
 * Keeps the selection as a sparse map of positions to true, so only selected positions are stored.
 * Each change calls notifyItemChanged for the rows it touches so they bind again. Positions are
 * kept as given; nothing here shifts them when rows are added or removed.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection base of the app's multi-select lists (files, snippets, hosts, identities): keeps
 * the selected positions and refreshes the rows that change.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position) {
        // A deselected position is deleted rather than set to false, so size() stays the count of
        // selected rows.
        if (isSelected(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection(int position) {
        selectedItems.delete(position);
        notifyItemChanged(position);
    }

    public void clearSelections() {
        // Copies the positions before clearing, since afterwards there would be nothing left to
        // refresh.
        List<Integer> selection = getSelectedPositions();
        selectedItems.clear();
        for (int position : selection) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps its keys in ascending order, so the list is sorted: selecting 5
        // then 2 gives [2, 5].
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }
}
