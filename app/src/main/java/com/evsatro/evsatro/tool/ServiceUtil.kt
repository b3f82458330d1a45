/*
 * Probes the package manager for installed service packages; Google is checked first, so a device
 * with both reports Google.
 */
package com.evsatro.evsatro.tool

import android.content.Context
import android.content.pm.PackageManager

/** Tells which mobile services platform (Google or Huawei) the device has installed. */
object ServiceUtil {

    fun isGoogleAvailable(context: Context): Boolean = isInstalled(context, "com.google.android.gms")

    fun getServiceType(context: Context): MobileServicesType = when {
        isGoogleAvailable(context) -> MobileServicesType.GOOGLE_SERVICES
        isInstalled(context, "com.huawei.hwid") -> MobileServicesType.HUAWEI_SERVICES
        else -> MobileServicesType.NONE
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which becomes false; any
     * other exception propagates.
     */
    private fun isInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
