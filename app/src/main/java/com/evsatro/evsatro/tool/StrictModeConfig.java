/*
 * Installs a StrictMode VM policy that detects non-SDK API usage and passes each violation to
 * VmViolationLogger on one background thread. The executor is created lazily, the first time
 * applyPolicy runs.
 */
package com.evsatro.evsatro.tool;

import android.os.StrictMode;

import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class StrictModeConfig {

    public static final StrictModeConfig instance = new StrictModeConfig();

    private static final Lazy executor = LazyKt.lazy((Function0) SingleThreadExecutorFactory.instance);
    private static final StrictMode.OnVmViolationListener vmViolationListener = VmViolationLogger.instance;

    private StrictModeConfig() {
    }

    // Reports non-SDK API usage to the violation logger on a background thread
    public final void applyPolicy() {

        // detectNonSdkApiUsage and penaltyListener exist only from API level 28.
        StrictMode.VmPolicy policy = (new StrictMode.VmPolicy.Builder()).detectNonSdkApiUsage().penaltyListener(this.getExecutor(), vmViolationListener).build();

        StrictMode.setVmPolicy(policy);

    }

    private final ExecutorService getExecutor() {
        return (ExecutorService) executor.getValue();
    }
}
