/*
 * A two-page picker of targets for running a snippet: a hosts page and a terminals page in a
 * ViewPager linked to the activity's tab layout. Both pages share one bottom panel, which holds an
 * execution switch view and a snippet-buttons view, and one run button. The page-change listener
 * rebuilds the panel, hands the run button to the visible page and clears the other page's
 * selection. setSelectionListener must be called before onCreateView, because its value is copied
 * into both pages during setup.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.terminals.TerminalsSelectionHelper;
import com.server.auditor.ssh.client.interfaces.SnippetExecutionCallbacks;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public final class SnippetPagerFragment extends Fragment implements SnippetExecutionCallbacks {
    /**
     * Created with this fragment, so both pages and their selections survive a rebuild of the
     * view.
     */
    private final SnippetHostsFragment hostsFragment = new SnippetHostsFragment();

    private final TerminalsSelectionHelper terminalsHelper = new TerminalsSelectionHelper();

    private ViewPager viewPager;
    private LinearLayout bottomPanel;
    private View snippetButtonsView;
    private View executorSwitchView;
    private TabLayout tabLayout;
    private SelectionListener selectionListener;
    private PagePositionListener pagePositionListener = new PagePositionListener();
    private BottomPanelListener bottomPanelListener = new BottomPanelListener();
    
    @Override
    public int getTitleRes() {
        return R.string.choose_target;
    }

    private class BottomPanelListener implements PanelListener {
        @Override
        public void showBottomPanel() {
            // The buttons view is added only when no view with that id is in the panel yet, so a
            // second show adds nothing.
            if (bottomPanel.findViewById(R.id.bottom_snippet_container) == null) {
                bottomPanel.setVisibility(View.VISIBLE);
                bottomPanel.addView(snippetButtonsView);
            }
        }

        @Override
        public void hideBottomPanel() {
            if (bottomPanel.getChildCount() > 0) {
                // Removing a view that is not a child has no effect.
                bottomPanel.removeView(snippetButtonsView);
            }
            // On the hosts page the execution switch is still a child, so the panel stays visible
            // and only the buttons go away.
            if (bottomPanel.getChildCount() == 0) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }
    
    private void setupTabs() {
        // The tab layout belongs to the activity, not to this fragment's view.
        tabLayout = getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupPager(View container, LayoutInflater inflater) {
        bottomPanel = container.findViewById(R.id.container_bottom_panel);
        // Both views are inflated unattached so they can be added and removed later; only the
        // switch starts in the panel, and the buttons come in through showBottomPanel.
        executorSwitchView = inflater.inflate(R.layout.switch_executor_layout, bottomPanel, false);
        snippetButtonsView = inflater.inflate(R.layout.button_snippet_executor_layout, bottomPanel, false);
        bottomPanel.addView(executorSwitchView);

        // Must follow the inflation above, because both bind methods look up buttons inside
        // snippetButtonsView.
        bindTerminalsListeners();
        bindHostsListeners();
        
        List<Fragment> pages = new ArrayList<>();
        pages.add(hostsFragment);
        pages.add(terminalsHelper);        
        
        viewPager = container.findViewById(R.id.view_pager);
        
        // The child fragment manager is used because the pages are nested in this fragment.
        SnippetPagerAdapter pagerAdapter = new SnippetPagerAdapter(getChildFragmentManager());
        pagerAdapter.setPages(pages);
        viewPager.setAdapter(pagerAdapter);
    }
    
    private void bindHostsListeners() {
        hostsFragment.setPanelListener(bottomPanelListener);
        
        // The hosts page reads this switch's checked state when a run starts.
        SwitchCompat executorSwitch = executorSwitchView.findViewById(R.id.execution_switcher);
        hostsFragment.setExecutionSwitch(executorSwitch);

        Button runSnippet = snippetButtonsView.findViewById(R.id.run_snippet);
        Button restorePrevious = snippetButtonsView.findViewById(R.id.restore_previous_selection);
        hostsFragment.setButtons(runSnippet, restorePrevious);
        
        hostsFragment.setSelectionListener(selectionListener);
    }

    private void bindTerminalsListeners() {
        terminalsHelper.setPanelListener(bottomPanelListener);
        
        Button runSnippet = snippetButtonsView.findViewById(R.id.run_snippet);
        // The same run button goes to both pages; page changes pass its handler back and forth.
        terminalsHelper.setRunButton(runSnippet);        
        
        // selectionListener is copied as it is now, so it must already be set.
        terminalsHelper.setSelectionListener(selectionListener);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }    

    public void setSnippetItem(SnippetItem snippetItem) {
        terminalsHelper.setSnippetItem(snippetItem);
        hostsFragment.setSnippetItem(snippetItem);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.view_pager_fragment, container, false);
        
        setupPager(result, inflater);
        setupTabs();
        
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        tabLayout.setVisibility(View.VISIBLE);
        // The listener comes first, so a return from the terminals page sets the panel up again.
        viewPager.addOnPageChangeListener(pagePositionListener);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        
        tabLayout.setVisibility(View.GONE);
        // Removing the listener in onStop pairs with adding it in onStart, so it is never
        // registered twice.
        viewPager.removeOnPageChangeListener(pagePositionListener);
    }

    private class PagePositionListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                // The terminals branch removes all panel views, so the switch is put back at index
                // 0 above any buttons view added later.
                bottomPanel.addView(executorSwitchView, 0);
                bottomPanel.setVisibility(View.VISIBLE);
                SnippetPagerFragment.this.terminalsHelper.resetSelection();
                Button runSnippet = snippetButtonsView.findViewById(R.id.run_snippet);
                Button restorePrevious = snippetButtonsView.findViewById(R.id.restore_previous_selection);
                // Rebinding points the run button's click handler back to the hosts page.
                SnippetPagerFragment.this.hostsFragment.setButtons(runSnippet, restorePrevious);
            } else {
                SnippetPagerFragment.this.hostsFragment.collapseSearch();
                // Leaving the hosts page empties and hides the panel and clears the host
                // selection, including the static saved ids.
                bottomPanel.removeAllViews();
                bottomPanel.setVisibility(View.GONE);
                SnippetPagerFragment.this.hostsFragment.clearSelection();
                SnippetPagerFragment.this.terminalsHelper.setRunButton(snippetButtonsView.findViewById(R.id.run_snippet));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public interface SelectionListener {
        /**
         * Receives the ids chosen on the terminals page.
         */
        void onTerminalsSelected(ArrayList<Integer> ids);
        /**
         * Receives the host ids of a hosts-page run and the execution switch state.
         */
        void onHostsSelected(boolean closeAfterRun, ArrayList<Integer> hostIds);
    }    
}
