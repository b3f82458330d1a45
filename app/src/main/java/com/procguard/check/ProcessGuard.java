package com.procguard.check;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * Decides whether this process may initialize the app: only the main process, the one named
 * after the package, may. Other processes of the app (services with android:process) skip it.
 */
public final class ProcessGuard {
    private ProcessGuard() {
    }

    public static boolean shouldInitialize(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = Process.myPid();
        if (manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }
}
