package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdDiscoverer {
    /**
     * Obtained once from the system service and shared by all discovery and resolve calls.
     */
    final NsdManager nsdManager;
    private Disposable subscription;

    /**
     * Counts failed resolves over the discoverer's whole life; nothing in this class resets it.
     */
    private int resolveFailures = 0;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, and the
     * per-type stop timers run on that thread.
     */
    Handler handler = new Handler();

    NsdDiscoverer(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }


    /**
     * Pairs a service with the type whose discovery found it, so the type survives the resolve
     * step.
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
    // of each service type's discovery
    private final List<NsdManager.DiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<>();

    NsdManager.DiscoveryListener externalListener;

    /**
     * One inner stream per service type is started and merged by flatMap, so all types are browsed
     * at once. Each found service is then resolved in order, and results reach the external
     * listener on the main thread. When every per-type stream completes, the listener gets
     * onDiscoveryStopped. The 15 second timeout fails the chain if no resolved service arrives for
     * that long. A type that never finds anything arms no 4 second stop, so this is the usual way
     * such a run ends.
     */
    void discover(NsdManager.DiscoveryListener listener, @NonNull List<String> serviceTypes) {
        this.externalListener = listener;
        try {
            subscription = Observable.fromArray(serviceTypes.toArray(new String[]{}))
                    .flatMap(
                            new Function() {
                                @Override
                                public Object apply(Object item) throws Exception {
                                    return Observable.create((ObservableOnSubscribe<FoundService>) emitter -> startServiceDiscovery((String) item, emitter));
                                }
                            })
                    // One resolve at a time: NsdManager refuses a second while one is active.
                    .concatMap(resolveFunction())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(15L, TimeUnit.SECONDS)
                    .subscribe(

                            discoveredService -> forwardServiceFound((FoundService) discoveredService),
                            throwable -> handleDiscoveryError((Throwable) throwable),
                            () -> notifyDiscoveryStopped()
                    );
        } catch (Exception e) {
            // Runs only if building or subscribing throws, so the field still holds whatever it
            // held before this call.
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscription = null;
        }
    }

    @NonNull
    private Function<FoundService, ObservableSource<FoundService>> resolveFunction() {
        // Each found service becomes a stream that emits at most one resolved item. concatMap
        // starts the next resolve only after this one completes, so both resolve callbacks must
        // call onComplete or later services are never resolved.
        return i -> Observable.create((ObservableOnSubscribe<FoundService>) emitter -> resolveService(i, emitter));
    }


    private void notifyDiscoveryStopped() throws Exception {
        if (externalListener != null) {
            // The empty string stands for all types together, since this follows completion of
            // every per-type stream.
            externalListener.onDiscoveryStopped("");
        }
    }

    /**
     * Reached on the 15 second timeout or any other error. The throwable is not inspected; every
     * registered discovery is stopped before the listener is told.
     */
    private void handleDiscoveryError(Throwable throwable) throws Exception {
        stopServiceDiscovery();
        if (externalListener != null) {
            externalListener.onDiscoveryStopped("");
        }
    }

    /**
     * Disposing ends the chain without running its completion or error handler, so the external
     * listener gets no onDiscoveryStopped from this path. Exceptions are swallowed.
     */
    void cancelDiscovery() {
        try {
            stopServiceDiscovery();
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscription = null;
        } catch (Exception ignored) {}
    }

    private void forwardServiceFound(FoundService s) throws Exception {
        if (externalListener != null) {
            externalListener.onServiceFound(s.serviceInfo);
         }
    }

    private void resolveService(final FoundService service, final ObservableEmitter<FoundService> emitter) throws Exception {
        nsdManager.resolveService(service.serviceInfo,
                new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Timber.e("Resolve failed %d", errorCode);
                        resolveFailures++;
                        // The 51st failure stops every type's discovery. onComplete still follows,
                        // so the concatMap queue keeps moving.
                        if (resolveFailures > 50) {
                            stopServiceDiscovery();
                        }
                        emitter.onComplete();
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Timber.i("Resolve Succeeded. %s", serviceInfo);
                        emitter.onNext(new FoundService(serviceInfo, service.serviceType));
                        emitter.onComplete();
                    }
                });
    }

    /**
     * Stops the discovery of every service type started.
     */
    void stopServiceDiscovery() {
        // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside the loop is
        // allowed. Removing before stopping means a second call does not stop the same listener
        // again.
        for (NsdManager.DiscoveryListener discoveryListener : discoveryListeners) {
            discoveryListeners.remove(discoveryListener);
            try {
                // NsdManager throws if the listener is not registered, for example after it was
                // already stopped.
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Registers a fresh listener for one type. The emitter completes when discovery stops, fails
     * or goes 4 seconds without a find.
     */
    private void startServiceDiscovery(final String serviceType, final ObservableEmitter<FoundService> emitter) {
        NsdManager.DiscoveryListener discoveryListener =
                new NsdManager.DiscoveryListener() {

                    // The timer belongs to this one listener, so each type has its own 4 second
                    // window.
                    Runnable pendingStop = null;

                    // Ends this service type's discovery if nothing more is found within 4 seconds
                    private void scheduleStop() {
                        // Each find pushes the deadline back. Finds at 0 s, 1 s and 3 s end
                        // discovery at 7 s.
                        if (pendingStop != null) {
                            handler.removeCallbacks(pendingStop);
                        }
                        pendingStop = () -> stopOwnDiscovery(emitter);
                        handler.postDelayed(pendingStop, 4000);
                    }

                    // Completes the emitter directly instead of waiting for onDiscoveryStopped. A
                    // later onComplete on the same emitter has no effect.
                    private void stopOwnDiscovery(ObservableEmitter<FoundService> emitter) {
                        pendingStop = null;
                        try {
                            nsdManager.stopServiceDiscovery(this);
                        } catch (Exception ignored) {
                        }
                        emitter.onComplete();
                    }

                    @Override
                    public void onDiscoveryStarted(String s) {
                        Timber.d("Service discovery started");
                        if (externalListener != null) {
                            externalListener.onDiscoveryStarted(s);
                        }
                    }

                    @Override
                    public void onDiscoveryStopped(String s) {
                        Timber.i("Discovery stopped: %s", s);
                        // Cancels a pending timer so the stop does not run a second time after the
                        // system has already stopped discovery.
                        if (pendingStop != null) {
                            handler.removeCallbacks(pendingStop);
                            pendingStop = null;
                        }
                        emitter.onComplete();
                    }

                    @Override
                    public void onServiceFound(final NsdServiceInfo serviceInfo) {
                        // The timer is re-armed before the item is emitted.
                        scheduleStop();
                        Timber.d("Service discovery success %s", serviceInfo);
                        emitter.onNext(new FoundService(serviceInfo, serviceType));
                    }

                    @Override
                    public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                        Timber.e("service lost %s", nsdServiceInfo);
                    }

                    @Override
                    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                        Timber.e("Discovery failed: Error code: %d", errorCode);
                        // Completing lets flatMap finish without this type instead of waiting for
                        // the 15 second timeout.
                        emitter.onComplete();
                        try {
                            nsdManager.stopServiceDiscovery(this);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                        Timber.e("Discovery failed: Error code: %d", errorCode);
                        emitter.onComplete();
                        try {
                            nsdManager.stopServiceDiscovery(this);
                        } catch (Exception ignored) {
                        }
                    }
                };
        // Added before discoverServices so that stopServiceDiscovery can reach this listener even
        // if it runs before any callback arrives.
        discoveryListeners.add(discoveryListener);
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }
}
