/*
 * Checks a list of runtime permissions against a context through ContextCompat and reports whether
 * every one is granted.
 */
package com.evsatro.cloudikecontacts.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionUtils {

    /**
     * Stops at the first permission that is not granted (0). An empty list returns true.
     */
    public static final boolean hasAllPermissions(Context context, List<String> permissionList) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissionList, "permissionList");
        // Checks run in list order; a duplicate entry is simply checked again and does not change
        // the result.
        for (String permission : permissionList) {
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }
}
