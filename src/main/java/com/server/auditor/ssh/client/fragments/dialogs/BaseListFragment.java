/*
 * Inflates a list screen, gives its ListView the adapter a subclass builds, and turns a row tap
 * into a ChoiceListener call with the item at that position of items. Because the tap looks the
 * item up by row position, the subclass's adapter must show the rows of items in the same order
 * and count. initViews runs as the last step of onCreateView, after every view field and the
 * adapter are set, so overrides can use the getters.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker screen: a list of items (layout base_list_fragment) with an empty view and an optional
 * floating button. A tap hands the item to the ChoiceListener.
 */
public abstract class BaseListFragment<T> extends BaseFragment {

    public interface ChoiceListener<T> {
        void onChoice(T item);
    }

    /**
     * Row position maps straight onto this list's index; subclasses append to it directly and must
     * keep their adapter in step.
     */
    protected List<T> items = new ArrayList<>();
    private ChoiceListener<T> choiceListener;
    private ViewGroup contentLayout;
    private ListView listView;
    private TextView emptyView;
    private FloatingActionButton fab;

    protected abstract BaseAdapter createAdapter();

    /**
     * Keeps the given list by reference; only initViews reads its size for the empty view, so set
     * it before the view is built.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setChoiceListener(ChoiceListener<T> choiceListener) {
        this.choiceListener = choiceListener;
    }

    /** Called once the views exist and the adapter is set. */
    protected void initViews() {
        // Decided once, at view creation; a subclass that adds items later has to hide the empty
        // view itself.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void setupFab() {
        fab.setVisibility(View.VISIBLE);
    }

    protected FloatingActionButton getFab() {
        return fab;
    }

    protected ListView getListView() {
        return listView;
    }

    protected TextView getEmptyView() {
        return emptyView;
    }

    protected ViewGroup getContentLayout() {
        return contentLayout;
    }

    public void close(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_list_fragment, container, false);
        contentLayout = view.findViewById(R.id.content_layout);
        listView = view.findViewById(R.id.list_view);
        emptyView = view.findViewById(R.id.empty_view);
        fab = view.findViewById(R.id.fab);
        // The adapter is created here, before initViews, so overrides of initViews already find a
        // working list.
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener((list, row, position, id) -> {
            // With no listener registered a tap does nothing.
            if (choiceListener != null) {
                choiceListener.onChoice(items.get(position));
            }
        });
        initViews();
        return wrapView(view);
    }
}
