/*
 * Base for discovery listeners that logs five of NsdManager's discovery callbacks at debug level
 * with their arguments. The class is abstract and does not implement onServiceFound(), so each
 * subclass must supply it. A subclass can override the logging methods to add behaviour.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class LoggingDiscoveryListener implements NsdManager.DiscoveryListener {

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Timber.d("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Timber.d("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Timber.d("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Timber.d("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Timber.d("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }
}
