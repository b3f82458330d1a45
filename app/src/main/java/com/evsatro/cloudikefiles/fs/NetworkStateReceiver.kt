/*
 * Turns connectivity broadcasts into an Observable of connection state. Subscribing registers this
 * receiver for CONNECTIVITY_ACTION, emits the current state at once and unregisters on disposal.
 * Each broadcast then re-reads the active network instead of reading the intent.
 */
package com.evsatro.cloudikefiles.fs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.evsatro.logging.Logger2
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class NetworkStateReceiver(private val context: Context) : BroadcastReceiver(), ObservableOnSubscribe<NetworkStateReceiver.NetworkState> {

    companion object {

        /**
         * Connected only means an active network exists. Wi-Fi gives (true, true), any other
         * active type gives (true, false), and no network gives (false, false).
         */
        fun getNetworkState(context: Context): NetworkState {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo

            if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI)
                return NetworkState(true, true)

            return when (activeNetwork) {
                null -> NetworkState(false, false)
                else -> NetworkState(true, false)
            }
        }
    }

    data class NetworkState(val connected: Boolean, val wifi: Boolean)

    /**
     * This is set in subscribe before the receiver is registered, so onReceive always finds it
     * assigned.
     */
    private lateinit var emitter: ObservableEmitter<NetworkState>

    override fun subscribe(e: ObservableEmitter<NetworkState>) {
        emitter = e

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(this@NetworkStateReceiver, filter)
        Logger2.logger.d("NetStateOnSubs", "Registered")

        emitter.setCancellable {
            context.unregisterReceiver(this@NetworkStateReceiver)
            Logger2.logger.d("NetStateOnSubs", "Unregistered")
        }

        if (!emitter.isDisposed) emitter.onNext(getNetworkState(context))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val state = getNetworkState(this@NetworkStateReceiver.context)
        Logger2.logger.i("NetStateOnSubs", "Network status update received: $state")
        if (!emitter.isDisposed) {
            emitter.onNext(state)
        }
    }
}
