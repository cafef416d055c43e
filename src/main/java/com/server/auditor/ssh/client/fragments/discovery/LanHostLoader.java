/*
 * Builds the list of DNS-SD service types to browse for and passes it to NsdDiscoverer, which
 * reports results to the caller's listener. The list is the three built-in types followed by any
 * custom types from the "dns_sd_services" preference. The preference is read once, in the
 * constructor, so a later change takes effect only in a new loader. Discovery starts with
 * startDiscovery() and ends with stop().
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LanHostLoader {
    private final NsdDiscoverer discoverer;

    private final static List<String> DEFAULT_SERVICE_TYPES = new ArrayList<String>() {
        {
            add("_ssh._tcp");
            add("_workstation._tcp");
            add("_telnet._tcp");
        }
    };
    /**
     * Filled once from the preference and not changed afterwards; duplicates of the defaults are
     * kept.
     */
    private final Collection<String> customServiceTypes = new ArrayList<>();

    public LanHostLoader(Context ctx) {
        discoverer = new NsdDiscoverer(ctx);
        customServiceTypes.addAll(parseServiceTypes(PreferenceManager.getDefaultSharedPreferences(ctx).getString("dns_sd_services", null)));
    }

    /**
     * Normalises a comma-separated list: whitespace is dropped, a leading "_" and a "._tcp" suffix
     * are added where missing, and "._udp" is kept. Example: " ssh, http._udp,_ftp " becomes
     * "_ssh._tcp", "_http._udp", "_ftp._tcp". A null preference gives an empty list.
     */
    private Collection<String> parseServiceTypes(String serviceTypesList) {
        Collection<String> result = new ArrayList<>();
        if (serviceTypesList == null) {
            return result;
        }
        String[] serviceTypes = serviceTypesList.replaceAll("\\s", "").split(",");
        for (String serviceType : serviceTypes) {
            // An empty entry (an empty preference, or ",,") names no service type.
            if (serviceType.isEmpty()) {
                continue;
            }
            if (!serviceType.startsWith("_")) {
                serviceType = '_' + serviceType;
            }
            if (!serviceType.endsWith("._tcp") && !serviceType.endsWith("._udp")) {
                serviceType = serviceType + ("._tcp");
            }
            result.add(serviceType);
        }
        return result;
    }

    private void startDiscoveryWith(NsdManager.DiscoveryListener listener, Deque<String> queue) {
        // Copies the deque into a list, so the discoverer gets its own list in queue order.
        discoverer.discover(listener, new ArrayList<>(queue));
    }

    public void stop() {
        discoverer.cancelDiscovery();
    }

    public void startDiscovery(NsdManager.DiscoveryListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Defaults come first, then custom types. Later work uses the list only as the set of
            // types to browse.
            Deque<String> queue = new LinkedList<>(DEFAULT_SERVICE_TYPES);
            queue.addAll(customServiceTypes);
            startDiscoveryWith(listener, queue);

        } else {
            // Sets the tag for the next Timber log call only.
            Timber.tag("NsdLoader");
            Timber.d("findLanHosts is unavailable because of low android API version");
        }
    }
}
