/*
 * Logs the active network from the application context at info level, or "null" when no network is
 * active.
 */
package com.evsatro.cloudikefiles.fs

import android.content.Context
import android.net.ConnectivityManager
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.logging.Logger2

internal object NetworkUtil {

    fun logNetworkInfo() {
        val connMgr = FileManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connMgr.activeNetworkInfo
        Logger2.logger.i("NetworkUtil", "Network: " + if (activeNetwork == null) "null" else activeNetwork.toString())
    }
}
