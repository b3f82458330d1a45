/*
 * Tracks the default network through a ConnectivityManager.NetworkCallback and pushes
 * NetworkMonitor.NetworkState values into the shared subject. register emits a state built from
 * the capabilities of the current active network. After that, onCapabilitiesChanged emits a state
 * recomputed from the new capabilities, and onLost emits an all-false state. onAvailable only
 * logs, so a newly available network is reported only through onCapabilitiesChanged.
 */
package com.evsatro.cloudikephotos.network2

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.evsatro.logging.Logger2

private const val TAG = "PhNetMon"

@Suppress("DEPRECATION")
@SuppressLint("ObsoleteSdkInt")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class NetworkStateCallback(private val subj: io.reactivex.subjects.Subject<NetworkMonitor.NetworkState>) :
    ConnectivityManager.NetworkCallback() {

    fun register(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback(this)

        Logger2.logger.info(TAG, "Network callback registered")

        val activeNetwork = cm.activeNetwork
        // A null active network here, or null capabilities in toNetworkState, both give the
        // all-false state.
        val state: NetworkMonitor.NetworkState = if (activeNetwork == null) {
            Logger2.logger.warn(TAG, "Active network is null")
            NetworkMonitor.NetworkState(false, false, false)
        } else {
            toNetworkState(cm.getNetworkCapabilities(activeNetwork))
        }
        subj.onNext(state)
    }

    override fun onAvailable(network: Network) {
        Logger2.logger.debug(TAG, "onAvailable received. Network: $network")
        if (network != null) super.onAvailable(network)
    }

    override fun onLost(network: Network) {
        Logger2.logger.debug(TAG, "onLost received. Network: $network")
        if (network != null) super.onLost(network)
        // Losing the default network always reports no connection at once, without waiting for
        // callbacks from a replacement network.
        val networkState = NetworkMonitor.NetworkState(false, false, false)
        subj.onNext(networkState)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        Logger2.logger.debug(TAG, "onCapabilitiesChanged received. Network: $network; caps: $capabilities")
        if (network == null || capabilities == null) return
        super.onCapabilitiesChanged(network, capabilities)
        val networkState = toNetworkState(capabilities)
        subj.onNext(networkState)
    }

    private fun toNetworkState(capabilities: NetworkCapabilities?): NetworkMonitor.NetworkState {
        if (capabilities == null) {
            Logger2.logger.warn(TAG, "capabilities is null")
            return NetworkMonitor.NetworkState(false, false, false)
        }

        // The first flag needs both INTERNET and VALIDATED. A network that offers internet but has
        // not passed validation therefore reports false.
        val internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        // meteredOrWifi holds true when the network has the NOT_METERED capability.
        val meteredOrWifi = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Roaming is reported only for cellular transport that lacks NOT_ROAMING, so Wi-Fi always
        // gives false here.
        val roaming = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        Logger2.logger.debug(
            TAG,
            "internet: $internet, validated: $validated, wi-fi: $wifi, not metered: $meteredOrWifi, cellular: ${
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }, not roaming: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)}"
        )
        
        // Validated metered cellular while roaming gives (true, false, true), and validated
        // unmetered Wi-Fi gives (true, true, false). An unmetered network that is not Wi-Fi still
        // sets the second flag.
        val networkState =
            NetworkMonitor.NetworkState(internet && validated, wifi || meteredOrWifi, roaming)
        Logger2.logger.debug(TAG, "Network state: $networkState")
        return networkState
    }

}
