/*
 * Shows the hosts screens in one content frame: the hosts list on first start, and other fragments
 * pushed onto the back stack by show. The snippet flow goes from a choice fragment to a target
 * pager. The chosen snippet is either written to open terminal sessions looked up by id, or set as
 * the startup snippet of chosen hosts, which are then passed to TerminalLauncher.connectHeadless.
 * Back first lets the hosts list close an open group before normal back handling.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.fragments.discovery.LanHostsFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostEditorFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostsBaseFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetChoiceFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetPagerFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.TerminalLauncher;
import com.valmenex.terminal.sessions.TerminalSession;

import java.util.ArrayList;

/**
 * The hosts part of the app: the hosts list, and from it the host editor, the hosts on the local
 * network and the snippets, each in the content frame.
 */
public class HostsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosts);
        // On recreation the fragment manager restores the shown fragment itself, so adding the
        // list again would put a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HostsBaseFragment()).commit();
        }
    }

    public void show(Fragment fragment) {
        // Adding to the back stack makes Back return to the fragment that was shown before.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }

    /** Opens the editor of a saved host, or with null of a new one. */
    public void editHost(Long hostId) {
        show(HostEditorFragment.newInstance(hostId));
    }

    public void showLanHosts() {
        show(new LanHostsFragment());
    }

    /** Pick a snippet, then its targets; it runs on the chosen hosts and open terminals. */
    public void showSnippets() {
        SnippetChoiceFragment choice = new SnippetChoiceFragment();
        choice.setChoiceListener(snippet -> {
            // A null snippet means nothing was picked, and the flow stops there.
            if (snippet != null) {
                showSnippetTargets(snippet);
            }
        });
        show(choice);
    }

    private void showSnippetTargets(final SnippetItem snippet) {
        SnippetPagerFragment pager = new SnippetPagerFragment();
        pager.setSnippetItem(snippet);
        pager.setSelectionListener(new SnippetPagerFragment.SelectionListener() {
            @Override
            public void onTerminalsSelected(ArrayList<Integer> ids) {
                // Ids whose session no longer exists are skipped. The script gets a trailing
                // newline so it is sent as an entered line.
                for (int id : ids) {
                    TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
                    if (session != null) {
                        session.write(snippet.getScript() + "\n");
                    }
                }
                // Removes the pager from the frame once the script has been written.
                getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onHostsSelected(boolean closeAfterRun, ArrayList<Integer> hostIds) {
                // A copy that carries the close-after-run choice, so the picked snippet item
                // itself is not changed.
                SnippetItem run = new SnippetItem(snippet.getId(), snippet.getTitle(), snippet.getScript(), closeAfterRun);
                for (int id : hostIds) {
                    Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel((long) id);
                    // Hosts that are not found or have no SSH settings are skipped without notice.
                    if (host != null && host.getSshProperties() != null) {
                        host.getSshProperties().setStartupSnippet(run);
                        // The snippet was set just before on the model loaded for this run, and
                        // that model is what is handed to the launcher.
                        TerminalLauncher.connectHeadless(HostsActivity.this, host, null, true);
                    }
                }
                getSupportFragmentManager().popBackStack();
            }
        });
        show(pager);
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // When closeGroup returns true, the list has handled Back itself. Otherwise normal Back
        // pops the stack or finishes the activity.
        if (!(shown instanceof HostsBaseFragment) || !((HostsBaseFragment) shown).closeGroup()) {
            super.onBackPressed();
        }
    }
}
