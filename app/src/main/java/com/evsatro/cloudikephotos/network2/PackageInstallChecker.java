/*
 * Reports whether a package is visible to this app: true when getPackageInfo succeeds, false when
 * it throws NameNotFoundException.
 */
package com.evsatro.cloudikephotos.network2;

import android.content.pm.PackageManager;

public final class PackageInstallChecker {
    public static final boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
