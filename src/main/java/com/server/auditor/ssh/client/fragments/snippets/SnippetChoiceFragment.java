/*
 * Shows a list of snippets for picking one: a tap passes the snippet at that row to the registered
 * choice listener. Action mode and long-press selection are turned off, and the recycler view gets
 * padding from dimension resources. setChoiceListener must be called before the first tap, because
 * onClick uses the listener directly.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.dialogs.BaseListFragment.ChoiceListener;
import com.server.auditor.ssh.client.fragments.hosts.ItemClickListener;
import com.server.auditor.ssh.client.models.SnippetItem;

public class SnippetChoiceFragment extends SnippetBaseFragment {
    
    private ChoiceListener<SnippetItem> choiceListener;

    @Override
    public int getTitleRes() {
        return R.string.select_snippet;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // getDimension returns a float in pixels, and the cast drops the fraction.
        int paddingLeftRight = (int) (getResources().getDimension(R.dimen.recycler_padding_right_left));
        int paddingBottom = (int) (getResources().getDimension(R.dimen.recycler_padding_bottom));
        int paddingTop = (int) (getResources().getDimension(R.dimen.recycler_padding_top));
        recyclerView.setPadding(paddingLeftRight, paddingTop, 
                paddingLeftRight, paddingBottom);
        return result;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false here cancels the action mode, so no selection bar is shown.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        
        return false;
    }

    @Override
    public boolean onItemLongClick(int position, ItemClickListener listener) {
        // A long press does nothing here; only a plain tap picks a snippet.
        return false;
    }

    @Override
    public void onClick(int position, ItemClickListener listener) {
        // The position indexes the base fragment's list, and getSnippetAt turns it into the
        // snippet handed to the listener.
        choiceListener.onChoice(getSnippetAt(position));
    }

    public void setChoiceListener(ChoiceListener<SnippetItem> choiceListener) {
        this.choiceListener = choiceListener;
    }
}
