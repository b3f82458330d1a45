package com.evsatro.evsatro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Robolectric makes this in place of the manifest's App (its "Test" + name rule): the App, started on
 * a device as it has it at boot. Android starts the manifest's WorkManagerInitializer provider before
 * Application.onCreate, and the device is on Wi-Fi and has its battery state; Robolectric does
 * neither. WorkManager keeps its instance for the test process, as the cores do.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        if (WorkManagerImpl.getInstance() == null) WorkManager.initialize(this, new Configuration.Builder().build());
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
            shadowOf(wifi).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        super.onCreate();
    }

    /**
     * Robolectric empties every looper's queue after a test. The cores' background loopers (the photos
     * upload controller's, the files listings') live for the process, as on a device; a message dropped
     * there leaves an Rx observeOn waiting on it for good. So the test ends once they have run what is due.
     */
    @Override
    public void onTerminate() {
        long end = System.currentTimeMillis() + 2_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) idle = false;
            }
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        super.onTerminate();
    }
}
