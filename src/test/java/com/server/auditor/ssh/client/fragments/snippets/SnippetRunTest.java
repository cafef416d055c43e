/*
 * Runs a snippet over real SSH sessions against a server started by TerminalTestBase. The snippet
 * appends a line to a temp file, so the line count shows how often it ran on the server side. The
 * test goes through the target pager in stages. It selects a host and a group and runs with
 * close-after-run on, then restores the previous selection and runs with it off. Finally it picks
 * an open terminal from the second page after a pause and resume cycle. Sessions run off the main
 * thread, so conditions are polled with await.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.fragments.hosts.HostsAdapter;
import com.server.auditor.ssh.client.navigation.HostsActivity;
import com.server.auditor.ssh.client.ssh.TerminalTestBase;

import org.apache.sshd.server.SshServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SnippetRunTest extends TerminalTestBase {
    /**
     * Each line in this file is one execution of the snippet on the server.
     */
    private File ran;
    private HostsActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list so view holders exist for taps; 2000 pixels fits all rows
     * used here.
     */
    private static RecyclerView laidOut(View view) {
        RecyclerView list = (RecyclerView) view;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Position 1 of the snippet list, after the Snippets header, is the uptime snippet; tapping it
     * puts the target pager in the content frame.
     */
    private Fragment openTargets() {
        tap(laidOut(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()), 1);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Counts lines, or 0 before the first run creates the file; an I/O error fails the test.
     */
    private int runs() {
        try {
            return ran.exists() ? Files.readAllLines(ran.toPath()).size() : 0;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for at least count runs, then asserts exactly count, so an extra run is caught.
     */
    private void awaitRuns(int count) {
        await(() -> runs() >= count);
        assertEquals(count, runs());
    }

    @Test
    public void snippetRunsOnChosenSshHostsAndGroupsAndOpenTerminalsAndTheLastRunIsRestored() throws Exception {
        // Snippets run at connect for signed-in pro users only.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_token", "token").commit();
        AppPreferences.getInstance().setProModeActive(true);
        SshServer server = startServer();
        // The file sits in a new temp directory and does not exist until the snippet first runs.
        ran = new File(Files.createTempDirectory("snippet").toFile(), "ran");

        // The same root/password identity backs the host's own config and the group's config, both
        // on the test server's port.
        long identity = insert("identity", "username", "root", "password", "secret");
        long own = insert("ssh_config", "port", server.getPort(), "identity_id", identity);
        long groupConfig = insert("ssh_config", "port", server.getPort(), "identity_id", identity);
        long moshConfig = insert("ssh_config", "port", 22, "is_use_mosh", 1);
        long group = insert("groups", "title", "web", "ssh_config_id", groupConfig);
        long a = insert("hosts", "address", "127.0.0.1", "alias", "a", "ssh_config_id", own);
        // Host b has no ssh_config of its own, only its group.
        insert("hosts", "address", "127.0.0.1", "alias", "b", "group_id", group);
        insert("hosts", "address", "127.0.0.1", "alias", "mosh", "ssh_config_id", moshConfig);
        insert("hosts", "address", "127.0.0.1", "alias", "telnet", "telnet_config_id", insert("telnet_config", "port", 23));
        // Shell append redirection adds one line per run.
        insert("snippet", "title", "uptime", "expression", "echo ran >> " + ran);
        ActivityController<HostsActivity> screen = Robolectric.buildActivity(HostsActivity.class).setup();
        activity = screen.get();
        activity.showSnippets();
        idle();

        Fragment pager = openTargets();
        // The hosts page is the pager's first child fragment.
        SnippetHostsFragment hosts = (SnippetHostsFragment) pager.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = laidOut(hosts.getView().findViewById(R.id.hosts_recycler));
        // Only SSH hosts: the group, and the host with its own (not mosh) config.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("web", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_title)).getText());
        assertEquals("a", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_title)).getText());

        // Position 1 is host a and position 0 the web group: two targets, matching the button
        // label.
        tap(list, 1);
        tap(list, 0);
        // "Close the sessions after run": each session of the run ends once the snippet has run.
        pager.getView().findViewById(R.id.execution_switcher).performClick();
        Button run = pager.getView().findViewById(R.id.run_snippet);
        assertEquals("Run uptime on 2 targets", run.getText().toString());
        run.performClick();
        // One line per target.
        awaitRuns(2);
        // With the switch on, the server ends up with no active sessions.
        await(() -> server.getActiveSessions().isEmpty());

        // The next run offers the hosts of this one; with the switch off, its sessions stay open.
        pager = openTargets();
        hosts = (SnippetHostsFragment) pager.getChildFragmentManager().getFragments().get(0);
        Button restore = pager.getView().findViewById(R.id.restore_previous_selection);
        assertEquals("restore previous selection (2 hosts)", restore.getText().toString());
        restore.performClick();
        idle();
        HostsAdapter selection = (HostsAdapter) ((RecyclerView) hosts.getView().findViewById(R.id.hosts_recycler)).getAdapter();
        // Restoring selects only position 1, host a; the group at position 0 is then tapped to
        // make two targets again.
        assertEquals(Arrays.asList(1), selection.getSelectedPositions());
        tap(laidOut(hosts.getView().findViewById(R.id.hosts_recycler)), 0);
        pager.getView().findViewById(R.id.run_snippet).performClick();
        awaitRuns(4);
        // With the switch now off, both sessions of this run stay open on the server.
        assertEquals(2, server.getActiveSessions().size());

        // The open terminals (the two sessions of the last run) are the other page.
        pager = openTargets();
        // Page 1 lists the open terminals.
        ViewPager pages = pager.getView().findViewById(R.id.view_pager);
        pages.setCurrentItem(1);
        // Leaving the screen there and coming back opens the hosts page with its panel again.
        screen.pause().stop().restart().resume();
        idle();
        assertEquals(0, pages.getCurrentItem());
        assertEquals(View.VISIBLE, pager.getView().findViewById(R.id.container_bottom_panel).getVisibility());
        assertNotNull(pager.getView().findViewById(R.id.execution_switcher));
        pages.setCurrentItem(1);
        idle();
        // The terminals page's view is the ListView itself; its two rows are the sessions kept
        // open above.
        ListView terminals = (ListView) pager.getChildFragmentManager().getFragments().get(1).getView();
        assertEquals(2, terminals.getAdapter().getCount());
        terminals.performItemClick(null, 0, 0);
        run = pager.getView().findViewById(R.id.run_snippet);
        // One chosen terminal gives the singular label.
        assertEquals("Run uptime on 1 target", run.getText().toString());
        run.performClick();
        // The run on the chosen terminal brings the total to five.
        awaitRuns(5);
    }
}
