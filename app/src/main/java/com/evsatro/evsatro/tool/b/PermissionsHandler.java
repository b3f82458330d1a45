/*
 * Requests Android runtime permissions and delivers the outcome asynchronously through a local
 * broadcast. requestPermissions filters out permissions that are already granted and takes a
 * request code from a shared static counter. It registers a one-shot receiver and then asks the
 * PermissionRequester to start the system request. The host must pass the system result to
 * sendPermissionsResult, which broadcasts it with the code masked to 0..255. The matching receiver
 * unregisters itself and reports ok only if the result array is non-empty and every entry is
 * granted. Below API 23 (M), every request is reported as granted without asking.
 */
package com.evsatro.evsatro.tool.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.core.AppContext;
import com.evsatro.evsatro.tool.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermissionsHandler {

    /**
     * The extra keys and the action are prefixed with the class name so they cannot clash with
     * other intents in the app.
     */
    private static final String classPrefix = PermissionsHandler.class.getName();
    private static final String extraPermissions = classPrefix + ".extra_permissions";
    private static final String extraResults = classPrefix + ".extra_results";
    private static final String extraReqCode = classPrefix + ".extra_req_code";
    private static final String actionPermission = classPrefix + ".action_permission";

    public static boolean hasPermission(Context ctx, String permission) {
        // Below M, permissions are granted at install time, so the check is skipped; a null
        // context falls back to the application context, and 0 is PERMISSION_GRANTED.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(ctx == null ? AppContext.getContext() : ctx, permission) == 0;
    }

    /**
     * A single counter is shared by all requests; it cycles 0..255, so the 257th request reuses
     * code 0.
     */
    private static int requestCounter = 0;

    public static void requestPermissions(
            Context ctx2,
            PermissionRequester r,
            Collection<String> permissions,
            ResultCallback callback) {

        // With no callback there is nothing to report to, so no request is made at all.
        if (callback == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Context ctx = ctx2 == null ? AppContext.getContext() : ctx2;

            // request codes stay within 0..255, matching the masked code in the result broadcast
            final int requestCode = requestCounter;
            requestCounter++;
            if (requestCounter > 255) {
                requestCounter = 0;
            }

            final List<String> requested = new ArrayList<>();

            // Only permissions not yet granted are passed to the requester.
            for (String permission : permissions) {
                if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requested.add(permission);
                }
            }

            if (requested.isEmpty()) {
                LogUtils.logDebug("PermissionsHandler", "all permissions are granted already, skipping ...");
                // When everything is already granted, the callback fires synchronously with the
                // full original list and no receiver is registered.
                callback.onPermissionsReqResult(true, permissions.toArray(new String[0]));

                return;
            }

            final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(ctx);
            // The receiver is registered before the request starts, so the result broadcast cannot
            // arrive before anyone is listening.
            broadcast.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts for other request codes are ignored, and this receiver stays
                    // registered until its own code arrives.
                    if (!actionPermission.equals(intent.getAction()) ||
                            intent.getIntExtra(extraReqCode, -1) != requestCode) {
                        LogUtils.logWarning(
                                "PermissionsHandler",
                                "wrong receiver, skipping ..."
                        );
                        return;
                    }

                    // Unregistering makes the receiver one-shot; a later broadcast reusing this
                    // code will not reach it again.
                    broadcast.unregisterReceiver(this);

                    int[] results = intent.getIntArrayExtra(extraResults);
                    String[] ps = intent.getStringArrayExtra(extraPermissions);

                    // An empty results array counts as a denial rather than falling through to
                    // success.
                    if (results.length == 0) {
                        callback.onPermissionsReqResult(false, ps);
                        return;
                    }

                    // One denied entry fails the whole request, and ps contains only the subset
                    // that was actually requested.
                    for (int res : results) {
                        if (res != PackageManager.PERMISSION_GRANTED) {
                            callback.onPermissionsReqResult(false, ps);
                            return;
                        }
                    }

                    callback.onPermissionsReqResult(true, ps);
                }
            }, new IntentFilter(actionPermission));

            LogUtils.logDebug("PermissionsHandler", "Start request for permissions");

            // The requester must route the system's answer back to sendPermissionsResult with this
            // same code, or the callback never fires.
            r.requestPermissions(
                    requested.toArray(new String[requested.size()]),
                    requestCode
            );
        } else {
            // On pre-M devices every requested permission is reported granted.
            callback.onPermissionsReqResult(true, permissions.toArray(new String[0]));
        }
    }

    /**
     * Masks the code to 0..255 to match requestPermissions, e.g. 261 becomes 5.
     */
    public static void sendPermissionsResult(
            Context ctx,
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        LogUtils.logDebug(
                "PermissionsHandler",
                "onRequestPermissionsResult() called with:" +
                        " requestCode = [" + requestCode + "]," +
                        " permissions = [" + joinStrings(permissions) + "]," +
                        " grantResults = [" + joinInts(grantResults) + "]"
        );

        Intent data = new Intent(actionPermission);
        // The code is masked here because requestPermissions issues codes only in 0..255.
        data.putExtra(extraReqCode, requestCode & 0xff);
        data.putExtra(extraPermissions, permissions);
        data.putExtra(extraResults, grantResults);

        // The broadcast stays inside the app process, where the receiver registered in
        // requestPermissions picks it up.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(data);
    }

    private static String joinStrings(String[] parts) {
        // Null and empty arrays both produce an empty string, which keeps the debug log line from
        // failing.
        if (parts == null || parts.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        // Items are joined without spaces, so {"a","b"} becomes "a,b".
        for (String s : parts) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }

        return sb.toString();
    }

    private static String joinInts(int[] parts) {
        // Joining works the same as joinStrings, so {0,-1} becomes "0,-1".
        if (parts == null || parts.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (int s : parts) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * The implementation must start the system permission request using exactly the given code.
     */
    public interface PermissionRequester {
        void requestPermissions(String[] requested, int requestCode);
    }

    /**
     * ok is true when every requested permission was granted; the array holds either the full
     * original list or only the subset that was requested.
     */
    public interface ResultCallback {
        void onPermissionsReqResult(boolean ok, String[] permissions);
    }
}
