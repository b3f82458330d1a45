package unnamed;

import android.content.Context;

import java.util.List;

import kotlin.e.b.k;

public final class PermissionsKt {
    /**
     * Returns true only when every listed permission is granted; an empty list returns true.
     */
    public static final boolean arePermissionsGranted(Context context, List<String> permissionList) {
        k.d(context, "context");
        k.d(permissionList, "permissionList");
        for (String permission : permissionList) {
            // Any result other than 0 means the permission is not granted
            if (androidx.core.content.a_2.b(context, permission) != 0) {
                // Stops at the first denied permission.
                return false;
            }
        }
        return true;
    }

}
