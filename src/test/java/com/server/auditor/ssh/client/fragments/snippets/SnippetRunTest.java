package com.server.auditor.ssh.client.fragments.snippets;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.fragments.hosts.HostsAdapter;
import com.server.auditor.ssh.client.navigation.HostsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnippetRunTest {
    private final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    private HostsActivity activity;

    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insertOrThrow(table, null, values);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    private Fragment openTargets() {
        tap(laidOut(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()), 1);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void snippetRunsOnChosenSshHostsAndGroupsAndTheLastRunIsRestored() {
        long identity = insert("identity", "username", "root", "password", "secret");
        long own = insert("ssh_config", "port", 22, "identity_id", identity);
        long groupConfig = insert("ssh_config", "port", 22, "identity_id", identity);
        long moshConfig = insert("ssh_config", "port", 22, "is_use_mosh", 1);
        long group = insert("groups", "title", "web", "ssh_config_id", groupConfig);
        long a = insert("hosts", "address", "127.0.0.1", "alias", "a", "ssh_config_id", own);
        insert("hosts", "address", "127.0.0.1", "alias", "b", "group_id", group);
        insert("hosts", "address", "127.0.0.1", "alias", "mosh", "ssh_config_id", moshConfig);
        insert("hosts", "address", "127.0.0.1", "alias", "telnet", "telnet_config_id", insert("telnet_config", "port", 23));
        insert("snippet", "title", "uptime", "expression", "uptime");
        activity = Robolectric.buildActivity(HostsActivity.class).setup().get();
        activity.showSnippets();
        idle();

        Fragment pager = openTargets();
        SnippetHostsFragment hosts = (SnippetHostsFragment) pager.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = laidOut(hosts.getView().findViewById(R.id.hosts_recycler));
        // Only SSH hosts: the group, and the host with its own (not mosh) config.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("web", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_title)).getText());
        assertEquals("a", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_title)).getText());

        tap(list, 1);
        tap(list, 0);
        Button run = pager.getView().findViewById(R.id.run_snippet);
        assertEquals("Run uptime on 2 targets", run.getText().toString());
        run.performClick();
        idle();

        // The next run offers the hosts of this one.
        pager = openTargets();
        hosts = (SnippetHostsFragment) pager.getChildFragmentManager().getFragments().get(0);
        Button restore = pager.getView().findViewById(R.id.restore_previous_selection);
        assertEquals("restore previous selection (2 hosts)", restore.getText().toString());
        restore.performClick();
        idle();
        HostsAdapter selection = (HostsAdapter) ((RecyclerView) hosts.getView().findViewById(R.id.hosts_recycler)).getAdapter();
        assertEquals(Arrays.asList(1), selection.getSelectedPositions());

        ViewPager viewPager = pager.getView().findViewById(R.id.view_pager);
        viewPager.setCurrentItem(1);
        idle();
    }
}
