/*
 * Reports whether a package is installed by asking PackageManager for its info with no flags. A
 * NameNotFoundException maps to false, and any other exception propagates to the caller.
 */
package com.evsatro.cloudikecontacts.util;

import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

public final class PackageUtils {

    public static final boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(packageManager, "packageManager");
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
