/*
 * Lists the terminal sessions open when the view is created as checkable rows. Each tap recounts
 * the ticked rows: none hides the bottom panel, while one or more shows it with the run button
 * labelled for the snippet and the count. Tapping run hands the session ids of the ticked rows to
 * the SelectionListener. The panel listener, run button and snippet must be set before the user
 * taps a row, and the selection listener before they tap run.
 */
package com.server.auditor.ssh.client.fragments.terminals;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.snippets.PanelListener;
import com.server.auditor.ssh.client.fragments.snippets.SnippetPagerFragment;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Terminals" page of the snippet target screen: the open terminal sessions, picked by ticking
 * them; the run button then hands their session ids on.
 */
public class TerminalsSelectionHelper extends Fragment {
    private final List<ActiveConnection> connections = new ArrayList<>();
    private ListView listView;
    private Button runButton;
    private PanelListener panelListener;
    private SnippetPagerFragment.SelectionListener selectionListener;
    private SnippetItem snippetItem;

    public void setPanelListener(PanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public void setSelectionListener(SnippetPagerFragment.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        this.snippetItem = snippetItem;
    }

    public void setRunButton(Button runButton) {
        this.runButton = runButton;
        // selectionListener is read at tap time, so it can be set before or after this call, as
        // long as it is set before the tap.
        runButton.setOnClickListener(v -> selectionListener.onTerminalsSelected(getSelectedIds()));
    }

    public void resetSelection() {
        if (listView != null) {
            // Clears every tick. requestLayout makes the rows redraw their check boxes. It does
            // nothing until onCreateView has made the list.
            listView.clearChoices();
            listView.requestLayout();
        }
    }

    /**
     * Walks the connection indexes in list order and keeps the ids of ticked rows. For example,
     * ids 7, 9 and 12 with rows 0 and 2 ticked give [7, 12]. Positions never ticked read as false.
     */
    private ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < connections.size(); i++) {
            if (checked.get(i)) {
                ids.add((int) connections.get(i).getId());
            }
        }
        return ids;
    }

    private void updatePanel() {
        int count = getSelectedIds().size();
        if (count == 0) {
            panelListener.hideBottomPanel();
            return;
        }
        panelListener.showBottomPanel();
        // The run button's parent has to be a ViewSwitcher. showNext is called only when the run
        // button is not already the shown child, which keeps repeated taps from flipping away from
        // it.
        ViewSwitcher switcher = (ViewSwitcher) runButton.getParent();
        if (switcher.getCurrentView() != runButton) {
            switcher.showNext();
        }
        // One tick picks the singular resource and more picks the plural. Both are formatted with
        // the snippet title and the count, for example title and 3 with run_snippet_on_targets.
        runButton.setText(String.format(getString(count == 1 ? R.string.run_snippet_on_target
                : R.string.run_snippet_on_targets), snippetItem.getTitle(), count));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        connections.clear();
        // A snapshot: sessions opened or closed later do not appear until the view is created
        // again. Each label is the alias, or the host when there is no alias.
        connections.addAll(SessionManager.getInstance().getActiveConnections());
        List<String> labels = new ArrayList<>();
        for (ActiveConnection connection : connections) {
            labels.add(connection.getAlias() != null ? connection.getAlias() : connection.getHost());
        }
        listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // In multiple choice mode the ListView toggles the row's checked state before it calls
        // this listener, so updatePanel counts the new selection.
        listView.setOnItemClickListener((list, row, position, id) -> updatePanel());
        return listView;
    }
}
