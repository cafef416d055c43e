/*
 * Lets the user pick hosts and groups as targets for running a snippet. Tapping a host starts an
 * action mode and toggles the host; the run button turns the selected rows into host ids,
 * expanding each group into its hosts from the database, and passes them with the close-after-run
 * switch state to the selection listener. The ids of the last run are kept in a static list shared
 * by every instance, so a later screen can offer to restore that selection; on the first resume,
 * hosts stored for the snippet in the database are preselected. The pager must call setButtons,
 * setExecutionSwitch, setPanelListener, setSelectionListener and setSnippetItem before the view is
 * created, because onCreateView and the action-mode callbacks use them.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.hosts.HostsAdapter;
import com.server.auditor.ssh.client.fragments.hosts.HostsBaseFragment;
import com.server.auditor.ssh.client.fragments.hosts.ItemClickListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SnippetHostsFragment extends HostsBaseFragment {

    /**
     * Static, so it outlives this fragment and feeds the restore button the next time the screen
     * opens.
     */
    private static List<Long> selectedHostIds = new ArrayList<>();
    
    private SnippetItem snippetItem;    
    private SwitchCompat executionSwitch;

    private Button runButton;

    private Button restoreButton;

    private SnippetPagerFragment.SelectionListener selectionListener;

    /**
     * Makes the database restore in onResume run once per instance, not on every return to the
     * screen.
     */
    private boolean firstLaunch = true;

    private PanelListener panelListener;

    public static void unselectHost(long id) {
        if (selectedHostIds.contains(id)) {
            // The long argument is boxed to Long, so remove(Object) is called and the id is
            // removed by value, not used as an index.
            selectedHostIds.remove(id);
        }
    }

    /**
     * Set when a run ends the action mode, so onDestroyActionMode leaves the bottom panel alone.
     */
    private boolean actionModeFinished = false;
    private ViewSwitcher viewSwitcher;

    @Override
    public boolean onItemLongClick(int position, ItemClickListener listener) {
        // A long press toggles the row like a tap and reports the event as consumed.
        onClick(position, listener);
        return true;
    }

    private void runOnSelectedHosts(View v) {
        boolean closeAfterFinish = executionSwitch != null && executionSwitch.isChecked();
        ArrayList<Integer> hostIds = new ArrayList<>();
        for (int i : adapter.getSelectedPositions()) {
            HostsAdapter.HostGroupItem item = hostItems.get(i);
            // View type 0 is a single host row; any other selected row is handled as a group, and
            // every host the database lists for that group is added.
            if (item.getViewType() == 0) {
                hostIds.add((int) item.host.getId());
            } else {                
                for (HostDBModel host : AppServices.getInstance().getHostsDBAdapter()
                        .getItemsListByGroupId(item.group.getIdInDatabase())) {
                    hostIds.add((int) host.getIdInDatabase());
                }
            }           
            
        }
        // The saved selection is replaced only when the run produced at least one id, so an empty
        // run keeps the previous list.
        if (hostIds.size() > 0) {
            selectedHostIds.clear();
            for (int i : hostIds) {
                selectedHostIds.add((long) i);
            }
        }
        // Must be set before finish(), because finishing calls onDestroyActionMode, which reads
        // this flag.
        actionModeFinished = true;
        
        if (actionModeHelper.isActionModeStarted()) {
            actionModeHelper.getActionMode().finish();
        }
        // closeAfterFinish is false when no switch was set.
        selectionListener.onHostsSelected(closeAfterFinish, hostIds);
    }
    
    @Override
    protected List<Host> filterHosts() {
        List<Host> result = super.filterHosts();
        // An explicit iterator lets hosts be removed while the list is walked.
        Iterator<Host> iterator = result.iterator();
        
        while (iterator.hasNext()) {
            Host host = iterator.next();
            
            // hosts that cannot run the snippet themselves stay only when their group has an SSH config
            if (!host.getType().equals(ConnectionType.ssh) &&
                    !host.getType().equals(ConnectionType.none) ||
                    host.getSshProperties() == null ||
                    host.getSshProperties().isUseMosh()) {
                // Example: a host that uses mosh stays only if its group has an SSH config id, and
                // the same host with no group is removed.
                GroupDBModel group = host.getGroup();
                if (group == null) {
                    iterator.remove();
                } else if (group.getSshConfigId() == null) {
                    iterator.remove();
                }
            }
        }
        return result;
    }

    @Override
    public void hideFab() {
        super.hideFab();
        if (getFloatingActionMenu() != null) {
            getFloatingActionMenu().hideMenu(false);
        }
    }
    
    @Override
    public int getMenuRes() {
        return R.menu.grid_menu;        
    }

    @Override
    protected boolean canSelect() {
        // The base result is ignored; this fragment always reports false.
        super.canSelect();
        return false;
    }

    /**
     * Expects the action mode to be running. The row is toggled, the switcher moves to the run
     * button once anything is selected, and the row's check mark is updated. Clearing the last
     * selection ends the mode; otherwise invalidate makes onPrepareActionMode refresh the title
     * and the run button text.
     */
    private void toggleHostSelection(int position, ItemClickListener listener) {
        adapter.toggleSelection(position);
        showNextIfSelected();
        listener.onCheck(adapter.isSelected(position), adapter.isSelectionMode());
       
        if (adapter.getSelectedItemCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public void onClick(int position, ItemClickListener listener) {
        HostsAdapter.HostGroupItem hostGroupItem = hostItems.get(position);
        
        // View type 1 is a group row: during selection it toggles like a host, otherwise it opens
        // the group, with null passed when the row has no group model.
        if (hostGroupItem.getViewType() == 1) {
            if (actionModeHelper.isActionModeStarted()) {
                toggleHostSelection(position, listener);
            } else {
                if (hostGroupItem.group != null) {
                    openGroup(hostGroupItem.group.getIdInDatabase());
                } else {
                    openGroup(null);
                }
            }
        } else {
            if (!actionModeHelper.isActionModeStarted()) {
                // A host tap starts the action mode first, because toggleHostSelection needs the
                // mode to exist.
                actionModeHelper.startActionMode((AppCompatActivity)getActivity(), this);
            }
            toggleHostSelection(position, listener);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // A new mode has not been ended by a run yet.
        actionModeFinished = false;
        // The tab background is set before the cast below, so the background really is a
        // TransitionDrawable; it fades over 200 ms here and back over 100 ms when the mode is
        // destroyed.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);
        panelListener.showBottomPanel();        
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        
        int paddingLeftRight = (int) (getResources().getDimension(R.dimen.recycler_padding_right_left));
        int paddingBottom = (int) (getResources().getDimension(R.dimen.recycler_padding_top));
        int paddingTop = (int) (getResources().getDimension(R.dimen.recycler_padding_top));
        recyclerView.setPadding(paddingLeftRight, paddingTop, 
                paddingLeftRight, paddingBottom);
        
        // Rows are always drawn in selection mode on this screen.
        adapter.setSelectionMode(true);
        
        if (snippetItem != null) {
            executionSwitch.setChecked(snippetItem.isCloseAfterRun());
        }
        
        // The run and restore buttons are taken to share one ViewSwitcher parent, which shows one
        // of them at a time.
        viewSwitcher = (ViewSwitcher) this.restoreButton.getParent();
        
        if (selectedHostIds.size() > 0) {
            // The panel is shown on a later pass of the recycler view's message queue, after the
            // current layout work.
            recyclerView.post(() -> showPanelCallback());
            // Example: 3 saved ids give "restore previous selection (3 hosts)", 1 gives "(1
            // host)".
            String plural = selectedHostIds.size() > 1 ? "s" : "";
            restoreButton.setText(String.format(Locale.getDefault(), "restore previous selection (%d host%s)", 
                    selectedHostIds.size(), plural));
        } else {
            // With nothing saved there is nothing to restore, so the switcher moves on to the run
            // button.
            if (viewSwitcher.getNextView() == runButton) {
                viewSwitcher.showNext();
            }
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        super.onDestroyActionMode(mode);
        collapseSearch();
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).reverseTransition(100);
        
        // Only a mode the user dismissed gets here: with no saved ids the panel hides after 200
        // ms, and with saved ids the restore button is shown again.
        if (!actionModeFinished) {
            View view = getView();
            if (view != null && selectedHostIds.size() == 0) {
                view.postDelayed(() -> hidePanelCallback(), 200);
            } else {
                if (selectedHostIds.size() > 0) {
                    if (viewSwitcher.getNextView() == restoreButton) {
                        viewSwitcher.showNext();
                    }
                }
            }
        }
    }

    private void showPanelCallback() {
        panelListener.showBottomPanel();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Counts selected rows, so a selected group counts as one even though it expands to
        // several hosts at run time; snippetItem must be set for the button text.
        int selectedItemCount = adapter.getSelectedPositions().size();
        mode.setTitle(Integer.toString(selectedItemCount) + getString(R.string.selected));

        if (selectedItemCount == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target),
                    snippetItem.getTitle(), selectedItemCount));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets),
                    snippetItem.getTitle(), selectedItemCount));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstLaunch) {
            // Posted so it runs after the recycler view's pending work, on the first resume only.
            recyclerView.post(() -> restorePreviousHosts());
            firstLaunch = false;
        }
    }

    private void hidePanelCallback() {
        panelListener.hideBottomPanel();
    }

    public void clearSelection() {
        // Also drops the static saved list, so the next screen offers no restore.
        selectedHostIds.clear();
        actionModeHelper.reset();
    }

    private void showNextIfSelected() {
        if (adapter.getSelectedItemCount() > 0) {
            if (viewSwitcher.getNextView() == runButton) {
                viewSwitcher.showNext();
            }
        }
    }

    /**
     * Saved ids are matched against the hosts currently listed; those not listed, such as the
     * hosts of a group, are skipped.
     */
    private void restoreSelection(View v) {
        // Each saved id is checked against every listed row; toggleSelection flips state, so a
        // matching row is toggled once for each time its id appears.
        for (long id : selectedHostIds) {
            for (int i = 0; i < hostItems.size(); i++) {
                HostsAdapter.HostGroupItem item = hostItems.get(i);

                if (item.getViewType() == 0) {
                    if (item.host.getId() == id) {
                        adapter.toggleSelection(i);
                    }
                }
            }
        }

        // The rows are redrawn to show their checks, and the action mode is started only if it is
        // not already running.
        if (adapter.getSelectedItemCount() > 0 && !actionModeHelper.isActionModeStarted()) {
            adapter.notifyDataSetChanged();
            actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
        }

        ((ViewSwitcher) v.getParent()).showNext();
    }

    private void restorePreviousHosts() {
        // Reads the stored snippet-host rows for this snippet whose status is not deleted.
        List<SnippetHostDBModel> dbModelList =
                AppServices.getInstance().getSnippetHostDBAdapter().getItemList(String.format("%s=%s and %s!=%s",
                        "snippet_id", snippetItem.getId(),
                        "status", BaseDBModel.STATUS_DELETED));

        for (SnippetHostDBModel model : dbModelList) {
            for (int i = 0; i < hostItems.size(); i++) {
                HostsAdapter.HostGroupItem item = hostItems.get(i);
                if(item.getViewType() == 0) {
                    if (item.host.getId() == model.getHostId()) {
                        adapter.toggleSelection(i);
                    }
                }
            }
        }

        // The check counts stored rows, not rows matched in the list.
        if (dbModelList.size() > 0) {
            if (!actionModeHelper.isActionModeStarted()) {
                actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
            }
            adapter.notifyDataSetChanged();
            if (viewSwitcher.getNextView() == runButton) {
                viewSwitcher.showNext();
            }
        }
    }

    public void collapseSearch() {
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
        searchHelper.setSearchActive(false);
    }

    public void setExecutionSwitch(SwitchCompat executionSwitch) {
        this.executionSwitch = executionSwitch;
    }

    /**
     * The pager calls this again each time the hosts page is selected, so the run button's click
     * handler points back to this fragment.
     */
    public void setButtons(Button runButton, Button restoreButton) {
        this.runButton = runButton;
        this.restoreButton = restoreButton;
        this.runButton.setOnClickListener(v -> runOnSelectedHosts(v));
        this.restoreButton.setOnClickListener(v -> restoreSelection(v));
    }

    public void setPanelListener(PanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public void setSelectionListener(SnippetPagerFragment.SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        this.snippetItem = snippetItem;
    }
}
