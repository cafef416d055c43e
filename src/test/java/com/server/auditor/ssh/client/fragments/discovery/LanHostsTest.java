/*
 * Tests LAN host discovery in HostsActivity against Robolectric's shadow NsdManager. Discovery and
 * resolving start off the main thread, so the helpers poll the shadow's registered listeners with
 * sleeps of 50 ms, up to 1200 times (one minute). Timers and UI updates run by idling the main
 * looper. The tests act as the system by calling onServiceFound, onResolveFailed and
 * onServiceResolved on the captured listeners. They then check which discoveries remain, what the
 * list shows and which connection a tap opens.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.navigation.HostsActivity;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanHostsTest {

    /**
     * Sets only name and type, as a discovery listener reports a find before it has a host or
     * port.
     */
    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    /**
     * Waits type by type until a discovery listener is registered; after the limit it returns
     * silently and leaves the failure to later assertions.
     */
    private static void awaitDiscovery(ShadowNsdManager nsd, List<String> types) throws InterruptedException {
        for (String type : types) {
            for (int i = 0; i < 1200 && (nsd.getDiscoveryListeners(type) == null || nsd.getDiscoveryListeners(type).isEmpty()); i++) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Returns the first resolve listener registered for this find. If none appears within the
     * limit, get(0) is called on null and throws.
     */
    private static NsdManager.ResolveListener resolving(ShadowNsdManager nsd, NsdServiceInfo found) throws InterruptedException {
        for (int i = 0; i < 1200 && nsd.getResolveListeners(found) == null; i++) {
            Thread.sleep(50);
        }
        return nsd.getResolveListeners(found).get(0);
    }

    @Test
    public void eachTypeStopsItsOwnDiscoveryResolvesOneAtATimeAndLeavingStopsAll() throws Exception {
        List<String> types = Arrays.asList("_ssh._tcp", "_workstation._tcp", "_telnet._tcp");
        // setup() brings the activity to resumed, so pausing it later is a real lifecycle step.
        ActivityController<HostsActivity> screen = Robolectric.buildActivity(HostsActivity.class).setup();
        screen.get().showLanHosts();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNsdManager nsd = shadowOf((NsdManager) screen.get().getSystemService(Context.NSD_SERVICE));
        // All three default types must be discovering before a find is reported.
        awaitDiscovery(nsd, types);

        // Two finds at once: the second is resolved once the first is done.
        NsdServiceInfo first = service("a", "_ssh._tcp.");
        NsdServiceInfo second = service("b", "_ssh._tcp.");
        nsd.getDiscoveryListeners("_ssh._tcp").get(0).onServiceFound(first);
        nsd.getDiscoveryListeners("_ssh._tcp").get(0).onServiceFound(second);
        resolving(nsd, first);
        assertNull(nsd.getResolveListeners(second));
        // A failed resolve releases the resolver just as completion does, so the queued second
        // find gets its listener.
        resolving(nsd, first).onResolveFailed(first, NsdManager.FAILURE_INTERNAL_ERROR);
        resolving(nsd, second);

        // Four quiet seconds end the discovery of the type that found them, not another's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The _ssh._tcp discovery is gone, while _telnet._tcp, which found nothing, keeps its
        // single listener.
        assertNull(nsd.getDiscoveryListeners("_ssh._tcp"));
        assertEquals(1, nsd.getDiscoveryListeners("_telnet._tcp").size());

        // Pausing must stop every discovery still running.
        screen.pause();
        for (String type : types) {
            assertNull(type, nsd.getDiscoveryListeners(type));
        }
    }

    @Test
    public void servicesOfTheDefaultAndConfiguredTypesAreResolvedAndListed() throws Exception {
        // Extra types are comma-separated. The bare "rfb" becomes _rfb._tcp and the full
        // "_sftp-ssh._tcp" is used as given, after the space is trimmed, as the loop below
        // expects.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("dns_sd_services", "rfb, _sftp-ssh._tcp").commit();
        HostsActivity activity = Robolectric.buildActivity(HostsActivity.class).setup().get();
        activity.showLanHosts();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        // Discovery is started off the main thread, one per service type.
        for (String type : Arrays.asList("_ssh._tcp", "_workstation._tcp", "_telnet._tcp", "_rfb._tcp", "_sftp-ssh._tcp")) {
            for (int i = 0; i < 1200 && (nsd.getDiscoveryListeners(type) == null || nsd.getDiscoveryListeners(type).isEmpty()); i++) {
                Thread.sleep(50);
            }
            // Exactly one discovery per type, the two configured ones included.
            assertEquals(type, 1, nsd.getDiscoveryListeners(type).size());
        }

        NsdServiceInfo found = service("nas", "_telnet._tcp.");
        nsd.getDiscoveryListeners("_telnet._tcp").get(0).onServiceFound(found);
        // the find is resolved on whichever discovery thread is emitting at the time
        for (int i = 0; i < 1200 && nsd.getResolveListeners(found).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The row and the connection checked below use the resolved name, host and port.
        NsdServiceInfo resolved = service("nas", "._telnet._tcp");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(2323);
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        // Lets the list update that was posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // Measuring and laying out the ListView creates its row views, so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("nas (127.0.0.1:2323)", ((TextView) list.getChildAt(0)).getText().toString());
        // A tap connects: telnet to the resolved address and port.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The session manager holds the connection opened by the tap under id 1.
        Connection connection = SessionManager.getInstance().getConnection(1);
        assertEquals("127.0.0.1", connection.getHost());
        assertEquals(ConnectionType.telnet, connection.getType());
        // The port is the resolved 2323, not a default telnet port.
        assertEquals(Integer.valueOf(2323), connection.getTelnetProperties().getPort());
    }
}
