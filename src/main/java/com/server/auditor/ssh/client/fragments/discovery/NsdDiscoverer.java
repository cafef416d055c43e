package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.support.annotation.NonNull;

import c.b.d.e_2;
import c.b.g_2;
import c.b.h_2;
import c.b.i_2;
import c.b.j_2;

import java.util.List;
import java.util.concurrent.TimeUnit;

import k.a.a_2;

@TargetApi(16)
class NsdDiscoverer {
    final NsdManager nsdManager;
    private c.b.b.b_2 subscription;

    /**
     * Never reset, so failures add up over every discovery run of this instance. The 51st failure
     * stops discovery.
     */
    private int resolveFailures = 0;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so an instance must
     * be created on a thread that has one. Delayed stops are then posted there.
     */
    Handler handler = new Handler();

    NsdDiscoverer(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }


    /**
     * Pairs resolved info with the type it was searched under, so later steps keep that type after
     * resolution.
     */
    class FoundService {
        String serviceType;
        NsdServiceInfo serviceInfo;

        FoundService(NsdServiceInfo serviceInfo, String serviceType) {
            this.serviceInfo = serviceInfo;
            this.serviceType = serviceType;
        }
    }

    // onDiscoveryStarted(), onServiceFound(), onServiceLost(), onDiscoveryStopped(), onStartDiscoveryFailed() and onStopDiscoveryFailed()
    private NsdManager.DiscoveryListener discoveryListener;

    NsdManager.DiscoveryListener externalListener;

    /**
     * Replaces any earlier listener. The callbacks below forward to whichever listener was passed
     * last.
     */
    void discover(NsdManager.DiscoveryListener listener, @NonNull List<String> serviceTypes) {
        this.externalListener = listener;
        try {
            NsdDiscoverer
                    .this.subscription = g_2.a(serviceTypes.toArray(new String[]{}))
                    .a(
                            new e_2() {
                                @Override
                                public Object apply(Object item) throws Exception {
                                    // Each requested type starts its own NSD discovery, which
                                    // feeds found services into its own emitter.
                                    return g_2.a((i_2<FoundService>) emitter -> startServiceDiscovery((String) item, emitter));
                                }
                            })
                    .a(resolveFunction())
                    .b(c.b.h.a_2.b())
                    .a(c.b.a.b.a_2.a())
                    .a(15L, TimeUnit.SECONDS)
                    .a(

                            discoveredService -> forwardServiceFound((FoundService) discoveredService),
                            throwable -> handleDiscoveryError((Throwable) throwable),
                            () -> notifyDiscoveryStopped()
                    );
        } catch (Exception e) {
            // A failure while building the chain leaves the subscription field null, so
            // cancelDiscovery has nothing to act on.
            if (subscription != null && !subscription.b()) {
                subscription.a();
            }
            subscription = null;
        }
    }

    @NonNull
    private e_2<FoundService, j_2<FoundService>> resolveFunction() {
        // Every found service is resolved before it reaches forwardServiceFound, so listeners only
        // see resolved info.
        return i -> g_2.a((i_2<FoundService>) emitter -> resolveService(i, emitter));
    }


    private void notifyDiscoveryStopped() throws Exception {
        if (externalListener != null) {
            // An empty type is passed because this covers all requested types together.
            externalListener.onDiscoveryStopped("");
        }
    }

    /**
     * The throwable is dropped. The caller sees the same stop callback as a normal end, after NSD
     * discovery is stopped.
     */
    private void handleDiscoveryError(Throwable throwable) throws Exception {
        stopServiceDiscovery();
        if (externalListener != null) {
            externalListener.onDiscoveryStopped("");
        }
    }

    /**
     * NSD is stopped before the subscription is touched. Any exception is swallowed, so this can
     * be called repeatedly.
     */
    void cancelDiscovery() {
        try {
            stopServiceDiscovery();
            if (subscription != null && !subscription.b()) {
                subscription.a();
            }
            subscription = null;
        } catch (Exception ignored) {}
    }

    private void forwardServiceFound(FoundService s) throws Exception {
        if (externalListener != null) {
            externalListener.onServiceFound(s.serviceInfo);
         }
    }

    private void resolveService(final FoundService service, final h_2<FoundService> emitter) throws Exception {
        nsdManager.resolveService(service.serviceInfo,
                new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        a_2.e("Resolve failed %d", errorCode);
                        // Counted before the emitter is ended, so reaching the limit stops
                        // discovery before this resolve finishes.
                        resolveFailures++;
                        if (resolveFailures > 50) {
                            stopServiceDiscovery();
                        }
                        // Both outcomes end the emitter, so each resolve yields at most one
                        // FoundService.
                        emitter.q_();
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        a_2.a("Resolve Succeeded. %s", serviceInfo);
                        emitter.a(new FoundService(serviceInfo, service.serviceType));
                        emitter.q_();
                    }
                });
    }

    /**
     * Only the listener last stored in discoveryListener is stopped. Each startServiceDiscovery
     * call replaces it, so with several types only the last one started is stopped here.
     */
    void stopServiceDiscovery() {
        try {
            // NsdManager throws if the listener is not registered, including before any discovery
            // or after it was already stopped.
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception ignored) {}
    }

    private void startServiceDiscovery(final String serviceType, final h_2<FoundService> emitter) {
        discoveryListener =
                new NsdManager.DiscoveryListener() {

                    // At most one delayed stop is pending per listener. A new find replaces it.
                    Runnable pendingRestart = null;

                    // Ends this service type's discovery if nothing more is found within 4 seconds
                    private void scheduleRestart() {
                        if (pendingRestart != null) {
                            handler.removeCallbacks(pendingRestart);
                        }
                        final h_2<FoundService> restartEmitter = emitter;
                        pendingRestart = () -> restartDiscovery(restartEmitter);
                        handler.postDelayed(pendingRestart, 4000);
                    }

                    private void restartDiscovery(h_2<FoundService> emitter) {
                        pendingRestart = null;
                        stopServiceDiscovery();
                        emitter.q_();
                    }

                    @Override
                    public void onDiscoveryStarted(String s) {
                        a_2.b("Service discovery started");
                        if (externalListener != null) {
                            externalListener.onDiscoveryStarted(s);
                        }
                    }

                    @Override
                    public void onDiscoveryStopped(String s) {
                        a_2.a("Discovery stopped: %s", s);
                        // Cancels the pending delayed stop so it cannot run after discovery has
                        // already ended.
                        if (pendingRestart != null) {
                            handler.removeCallbacks(pendingRestart);
                            pendingRestart = null;
                        }
                        emitter.q_();
                    }

                    @Override
                    public void onServiceFound(final NsdServiceInfo serviceInfo) {
                        // Runs before emitting, so each find pushes the 4000 ms deadline back.
                        scheduleRestart();
                        a_2.b("Service discovery success %s", serviceInfo);
                        emitter.a(new FoundService(serviceInfo, serviceType));
                    }

                    @Override
                    public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                        // Lost services are only logged and never reach the external listener.
                        a_2.e("service lost %s", nsdServiceInfo);
                    }

                    @Override
                    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                        a_2.e("Discovery failed: Error code: %d", errorCode);
                        emitter.q_();
                        try {
                            // Also called after a failed stop. Any exception from a listener that
                            // is not registered is ignored.
                            nsdManager.stopServiceDiscovery(this);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                        a_2.e("Discovery failed: Error code: %d", errorCode);
                        emitter.q_();
                        try {
                            nsdManager.stopServiceDiscovery(this);
                        } catch (Exception ignored) {
                        }
                    }
                };
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }
}
