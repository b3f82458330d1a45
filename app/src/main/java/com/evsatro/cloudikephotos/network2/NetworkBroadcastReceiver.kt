/*
 * Tracks connectivity through the deprecated CONNECTIVITY_ACTION broadcast. It pushes a
 * NetworkMonitor.NetworkState into the shared subject on registration and on every broadcast. Each
 * state is rebuilt from ConnectivityManager.activeNetworkInfo rather than from the intent, so the
 * broadcast only serves as a trigger.
 */
package com.evsatro.cloudikephotos.network2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.evsatro.logging.Logger2

private const val TAG = "PhNetMon"

internal class NetworkBroadcastReceiver(private val subj: io.reactivex.subjects.Subject<NetworkMonitor.NetworkState>) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    fun register(context: Context) {
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        context.registerReceiver(this, filter)
        Logger2.logger.info(TAG, "Broadcast receiver registered")

        // Emits the state once at registration, so subscribers get a value before the first
        // broadcast arrives.
        subj.onNext(currentState(context))
    }

    @Suppress("DEPRECATION")
    override fun onReceive(ctx: Context, intent: Intent?) {
        // The intent extras are read only for logging, and a null intent still produces a fresh
        // state below.
        val noConnectivity =
            intent?.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ?: false
        val otherNetwork =
            intent?.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)
        Logger2.logger.debug(
            TAG,
            "Connectivity broadcast received. no-connectivity: $noConnectivity, other-network: $otherNetwork"
        )

        subj.onNext(currentState(ctx))
    }

    @Suppress("DEPRECATION")
    private fun currentState(context: Context): NetworkMonitor.NetworkState {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        Logger2.logger.debug(TAG, "Active network info: $networkInfo")

        // Wi-Fi yields (true, true, false). Any other active network yields (true, false, its
        // roaming flag), so a roaming mobile network gives (true, false, true). No active network
        // yields all false.
        val networkState =
            if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                NetworkMonitor.NetworkState(true, true, false)
            } else if (networkInfo != null) {
                NetworkMonitor.NetworkState(true, false, networkInfo.isRoaming)
            } else {
                NetworkMonitor.NetworkState(false, false, false)
            }
        Logger2.logger.debug(TAG, "Network state: $networkState")
        return networkState
    }

}
