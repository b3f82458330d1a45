package com.evsatro.evsatro.tool;

import com.evsatro.logging.LogWriter;
import com.evsatro.logging.Logger2;

/** Short static forms of the app's logger. */
public final class LogUtils {
    private LogUtils() {
    }

    /** No crash reporter is built in, so the logger writes to android.util.Log alone. */
    public static LogWriter getCrashlyticsLogger() {
        return null;
    }

    public static void logDebug(String tag, String msg) { Logger2.getLogger().debug(tag, msg); }
    public static void logDebugWithThrowable(String tag, String msg, Throwable t) { Logger2.getLogger().debug(tag, msg, t); }
    public static void logInfo(String tag, String msg) { Logger2.getLogger().info(tag, msg); }
    public static void logWarning(String tag, String msg) { Logger2.getLogger().warn(tag, msg); }
    public static void logErrorWithThrowable(String tag, String msg, Throwable t) { Logger2.getLogger().error(tag, msg, t); }
    /** Lines too noisy for any build: dropped. */
    public static void logDisabled(String tag, String msg) { }
}
