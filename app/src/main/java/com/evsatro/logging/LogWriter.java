/*
 * Turns every logging call into one Log.println through the protected write method, with the
 * priority chosen by the method name. The alternative and one-letter names at the end forward to
 * the level methods, so a subclass that overrides write changes all of them.
 */
package com.evsatro.logging;

import android.util.Log;

/** The app's log lines, written to android.util.Log; each call answers as Log does. */
public class LogWriter {

    protected int write(int priority, String tag, String msg, Throwable t) {
        // With a throwable, the stack trace from Log.getStackTraceString follows the message on a
        // new line. Without one, String.valueOf turns a null message into the text null.
        return Log.println(priority, tag, t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t));
    }

    public int verbose(String tag, String msg) { return write(Log.VERBOSE, tag, msg, null); }
    public int verbose(String tag, String msg, Throwable t) { return write(Log.VERBOSE, tag, msg, t); }
    public int debug(String tag, String msg) { return write(Log.DEBUG, tag, msg, null); }
    public int debug(String tag, String msg, Throwable t) { return write(Log.DEBUG, tag, msg, t); }
    public int info(String tag, String msg) { return write(Log.INFO, tag, msg, null); }
    public int info(String tag, String msg, Throwable t) { return write(Log.INFO, tag, msg, t); }
    public int warn(String tag, String msg) { return write(Log.WARN, tag, msg, null); }
    public int warn(String tag, String msg, Throwable t) { return write(Log.WARN, tag, msg, t); }
    public int error(String tag, String msg) { return write(Log.ERROR, tag, msg, null); }
    public int error(String tag, String msg, Throwable t) { return write(Log.ERROR, tag, msg, t); }
    /**
     * Log.ASSERT, the highest priority, serves as the critical level; there is no two-argument
     * form.
     */
    public int critical(String tag, String msg, Throwable t) { return write(Log.ASSERT, tag, msg, t); }

    /**
     * Aliases such as warning, log, logInfo and the one-letter names forward to the level methods
     * above, so each returns what write returns.
     */
    public int warning(String tag, String msg) { return warn(tag, msg); }
    public int warning(String tag, String msg, Throwable t) { return warn(tag, msg, t); }
    public int log(String tag, String msg) { return info(tag, msg); }
    public int log(String tag, String msg, Throwable t) { return info(tag, msg, t); }
    public int logInfo(String tag, String msg) { return info(tag, msg); }
    public int logDebug(String tag, String msg) { return debug(tag, msg); }
    /**
     * Logs at debug priority despite its name.
     */
    public int debugError(String tag, String msg, Throwable t) { return debug(tag, msg, t); }
    public int v(String tag, String msg) { return verbose(tag, msg); }
    public int d(String tag, String msg) { return debug(tag, msg); }
    public int d(String tag, String msg, Throwable t) { return debug(tag, msg, t); }
    public int i(String tag, String msg) { return info(tag, msg); }
    public int i(String tag, String msg, Throwable t) { return info(tag, msg, t); }
    public int w(String tag, String msg) { return warn(tag, msg); }
    public int w(String tag, String msg, Throwable t) { return warn(tag, msg, t); }
    public int e(String tag, String msg) { return error(tag, msg); }
    public int e(String tag, String msg, Throwable t) { return error(tag, msg, t); }
}
