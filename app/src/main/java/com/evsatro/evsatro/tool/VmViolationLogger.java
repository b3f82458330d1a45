/*
 * Receives each StrictMode VM violation and logs its message, together with the violation as a
 * throwable, under the "ViolationDetector" tag.
 */
package com.evsatro.evsatro.tool;

import android.os.StrictMode;
import android.os.strictmode.Violation;

import com.evsatro.logging.Logger2;

final class VmViolationLogger implements StrictMode.OnVmViolationListener {
    public static final VmViolationLogger instance = new VmViolationLogger();

    @Override
    public final void onVmViolation(Violation violation) {
        // Violation extends Throwable, so passing it keeps its stack trace in the log.
        Logger2.getLogger().log("ViolationDetector", "Violation detected: " + violation.getMessage(), (Throwable) violation);
    }

}
