/*
 * Publishes whether the device has usable internet as a LiveData Boolean. A network callback is
 * registered only while the data has active observers. The initial value comes from CloudApiClient
 * when observing starts, and later callbacks change it through updateState.
 */
package com.evsatro.evsatro.ui.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import com.evsatro.logging.Logger as Logger2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.CloudApiClient
import java.util.concurrent.atomic.AtomicBoolean

class NetworkLiveData(
    private val connectivityManager: ConnectivityManager
): LiveData<Boolean>() {
    companion object {
        private const val TAG = "ConnectivityLiveData"
    }

    constructor(): this(App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * This holds the last value posted. The callbacks compare against it so a value is published
     * only on a real transition.
     */
    private var connectedFlag: AtomicBoolean = AtomicBoolean()

    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Logger2.getLogger().log(TAG, "onAvailable")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // below N availability is reported here directly
                updateState(true)
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            Logger2.getLogger().log(TAG, "onCapabilitiesChanged")
            if (!connectedFlag.get() && isNetworkValid(networkCapabilities)) { // only networks with validated internet access count
                updateState(true)
            }
        }

        override fun onLost(network: Network?) {
            Logger2.getLogger().log(TAG, "onLost")
            if (!CloudApiClient.isNetworkAvailable()) { // stay connected while another network is still available
                updateState(false)
            }
        }
    }

    /**
     * The network counts only if it has the INTERNET capability and is validated. Validation can
     * only be checked from Android M, so below M the INTERNET capability stands in for it. The
     * transport flags are read only for the log line.
     */
    private fun isNetworkValid(capabilities: NetworkCapabilities): Boolean {
        val isValidated = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        else
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Logger2.getLogger().log(TAG, "internet: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, " +
                "validated: $isValidated, " +
                "wi-fi: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}, " +
                "cellular: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}, " +
                "ethernet: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)}")
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && isValidated
    }

    /**
     * The flag is seeded before the callback is registered, so observers get a value at once.
     * postValue lets the network callbacks, which are not on the main thread, publish changes.
     */
    override fun onActive() {
        Logger2.getLogger().log(TAG, "Observe")
        super.onActive()
        connectedFlag.set(CloudApiClient.isNetworkAvailable())
        postValue(connectedFlag.get())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the default network is tracked. Older versions use a request for
            // Wi-Fi, cellular or Ethernet networks with internet capability.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            val builder = NetworkRequest.Builder()
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        }
    }

    /**
     * Unregistering here pairs with the registration in onActive, so no callback stays registered
     * while nothing observes.
     */
    override fun onInactive() {
        Logger2.getLogger().log(TAG, "remove Observers")
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private fun updateState(value: Boolean) {
        // compareAndSet from the opposite value posts only when the state actually flips. Repeated
        // true or false reports are dropped.
        if (connectedFlag.compareAndSet(!value, value)) {
            postValue(value)
        }
    }
}
