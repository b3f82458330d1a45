/*
 * Process-wide holder of the current network state, published through a BehaviorSubject that
 * starts as not connected, not wifi and not roaming. startMonitoring registers one platform
 * listener, chosen by API level, which pushes new NetworkState values into the subject. getState
 * reads the latest value, and getStateObservable lets callers follow changes, with each new
 * subscriber first receiving the current value. Until startMonitoring runs, the state stays at the
 * default.
 */
package com.evsatro.cloudikephotos.network2;

import android.content.Context;
import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkMonitor {
    public static final NetworkMonitor INSTANCE = new NetworkMonitor();
    private static NetworkBroadcastReceiver broadcastReceiver;
    private static NetworkStateCallback networkCallback;
    /**
     * Seeded with a default so getValue is non-null and the check in getState passes even before
     * monitoring starts.
     */
    private static final BehaviorSubject<NetworkState> stateSubject = BehaviorSubject.createDefault(NetworkState.Companion.createDefault());
    private static final Observable<NetworkState> stateObservable;
    /**
     * Volatile so that the unlocked first check in startMonitoring sees a write made inside the
     * lock by another thread.
     */
    private static volatile boolean initialized;

    public static final class NetworkState {
        public static final Companion Companion = new Companion();
        private final boolean connected;
        private final boolean wifi;
        private final boolean roaming;

        public static final class Companion {
            private Companion() {
            }

            public final NetworkState createDefault() {
                return new NetworkState(false, false, false);
            }
        }

        public final boolean isConnected() {
            return this.connected;
        }

        public final boolean isWifi() {
            return this.wifi;
        }

        public final boolean isRoaming() {
            return this.roaming;
        }

        public NetworkState(boolean connected, boolean wifi, boolean roaming) {
            this.connected = connected;
            this.wifi = wifi;
            this.roaming = roaming;
        }

        @Override
        public String toString() {
            return "NetworkState(connected=" + this.connected + ", wifi=" + this.wifi + ", roaming=" + this.roaming + ")";
        }

        @Override
        public int hashCode() {
            // Each flag counts as 1 and the flags are folded by 31: connected and wifi but not
            // roaming gives (1*31+1)*31+0 = 992. This matches equals, which compares the three
            // flags.
            int i = (this.connected ? 1 : 0) * 31;
            i = (i + (this.wifi ? 1 : 0)) * 31;
            return i + (this.roaming ? 1 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof NetworkState) {
                    NetworkState networkState = (NetworkState) obj;
                    if (this.connected == networkState.connected
                            && this.wifi == networkState.wifi
                            && this.roaming == networkState.roaming) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    private NetworkMonitor() {
    }

    public final Observable<NetworkState> getStateObservable() {
        return stateObservable;
    }

    public final NetworkState getState() {
        Object value = stateSubject.getValue();
        Intrinsics.checkNotNull(value);
        return (NetworkState) value;
    }

    public final void startMonitoring(Context context) {
        // Double-checked locking on the singleton: only the first call registers a listener, and
        // the context passed to later calls is ignored.
        if (!initialized) {
            Object obj = this;
            synchronized (obj) {
                if (!initialized) {
                    // API 28 and above use NetworkStateCallback, older versions use a broadcast
                    // receiver. Both push into the same subject.
                    if (Build.VERSION.SDK_INT >= 28) {
                        networkCallback = new NetworkStateCallback(stateSubject);
                        NetworkStateCallback callback = networkCallback;
                        callback.register(context);
                    } else {
                        broadcastReceiver = new NetworkBroadcastReceiver(stateSubject);
                        NetworkBroadcastReceiver networkBroadcastReceiver = broadcastReceiver;
                        networkBroadcastReceiver.register(context);
                    }
                    // Set last, so a concurrent caller that sees true also finds the listener
                    // field already assigned.
                    initialized = true;
                }
            }
        }
    }

    static {
        // The subject itself is exposed as an Observable, so each subscriber receives the cached
        // latest state at once.
        stateObservable = stateSubject;
    }
}
