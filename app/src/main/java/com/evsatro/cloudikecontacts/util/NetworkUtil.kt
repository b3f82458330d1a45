/*
 * Reports the device's connectivity from the active network only, for callers that need to know
 * whether they are roaming on mobile data or online at all. Each check branches on the platform
 * level: from API 28 it reads the active network's NetworkCapabilities, and below that the older
 * NetworkInfo. No state is kept, so every read queries ConnectivityManager afresh, and a missing
 * active network yields false rather than an error. The roaming check takes its Context from
 * ContactManager, while the connection check needs one passed in.
 */
@file:JvmName("NetworkUtil")

package com.evsatro.cloudikecontacts.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.logging.Logger2

private const val TAG = "NetworkUtil"

/**
 * True only when the active network is cellular and roaming. On API 28 and later it must also
 * offer validated internet, so a roaming cellular link that has not passed validation reads as
 * false.
 */
val isCellularRoaming: Boolean
    get() {
        val connectivityManager = ContactManager.instance.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities == null) {
                Logger2.logger.warn(TAG, "capabilities not found")
                return false
            }
            Logger2.logger.info(TAG, "cellular: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) + ", roaming: " + !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING))
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            ) {
                return true
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo == null) {
                Logger2.logger.warn(TAG, "networkInfo not found")
                return false
            }
            Logger2.logger.info(TAG, "cellular: " + (networkInfo.type == ConnectivityManager.TYPE_MOBILE) + ", " +
                    "roaming: " + networkInfo.isRoaming)
            if (networkInfo.type == ConnectivityManager.TYPE_MOBILE && networkInfo.isRoaming) {
                return true
            }
        }
        return false
    }

/**
 * Gives the same value as the property, in function form.
 */
fun isRoaming(): Boolean = isCellularRoaming

fun isNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Validated means the system confirmed the network really reaches the internet, so a
        // connected but captive network counts as offline here.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        return if (caps != null) {
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            false
        }
    } else {
        val networkInfo = cm.activeNetworkInfo
        // Below API 28 a network that is still connecting also counts as connected, and no active
        // network gives false.
        return networkInfo?.isConnectedOrConnecting ?: false
    }
}
