/*
 * Checks whether every permission in the list is granted to the given context, returning false as
 * soon as one is not.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionsKt {
    public static final boolean arePermissionsGranted(Context context, List<String> permissionList) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissionList, "permissionList");
        for (String permission : permissionList) {
            // Any result other than 0 means the permission is not granted
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }
        // An empty list gives true, since the loop never runs.
        return true;
    }

}
