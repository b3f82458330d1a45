/*
 * Counts the app's started activities, by pairing onActivityStarted with onActivityStopped, to
 * tell when the app goes to background and comes back. When the count drops to zero it stores the
 * time. On the next first start, isLockRequired checks that time against LOCK_DELAY_MILLIS and
 * checks whether a PIN or fingerprint unlock is set; if both hold, it launches VerifyActivity.
 * pendingVerify stays true from that launch until onAppUnlocked, so any other activity that
 * resumes meanwhile brings VerifyActivity back. verifyVisible blocks a second launch while
 * VerifyActivity is resumed. Resume and pause also start and release AdjustAnalytics.
 */
package com.evsatro.evsatro.ui.settings.security;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evsatro.evsatro.AdjustAnalytics;
import com.evsatro.evsatro.ui.files.activity.BaseSelectCloudActivity;
import com.evsatro.evsatro.work.PreferencesStore;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class SecurityController implements Application.ActivityLifecycleCallbacks {
    public static final Companion Companion = new Companion(null);
    /** A return within this time (a rotation, a system dialog) does not lock the app. */
    private static final long LOCK_DELAY_MILLIS = 2000L;
    private final Context appContext;
    /**
     * Zero until the app first goes to background. The first start therefore always passes the
     * delay check, and the lock then depends only on the stored settings.
     */
    private long backgroundTimeMillis;
    private boolean pendingVerify;
    /**
     * Activities that have started but not yet stopped. Zero means no activity is visible.
     */
    private int startedActivityCount;
    /**
     * True only between VerifyActivity's onActivityResumed and onActivityPaused.
     */
    private boolean verifyVisible;

    public SecurityController(Context context) {
        this.appContext = context;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        if (this.startedActivityCount == 0) {
            Log.d("SecurityController", "App goes to foreground");
        }
        // VerifyActivity receives this controller so it can report unlocking. It never triggers a
        // lock check itself, but it still counts as started.
        if (activity instanceof VerifyActivity) {
            ((VerifyActivity) activity).setSecurityController(this);
        } else {
            // Only the step from zero to one started activity can lock, so moving between
            // activities in the foreground never does. BaseSelectCloudActivity and its subclasses
            // are exempt.
            boolean firstStarted = this.startedActivityCount == 0;
            if (firstStarted && isLockRequired() && !(activity instanceof BaseSelectCloudActivity)) {
                launchVerify();
            }
        }
        this.startedActivityCount++;
    }

    private final void launchVerify() {
        if (!this.verifyVisible) {
            Intent intent = new Intent(this.appContext, VerifyActivity.class);
            intent.addFlags(335544320);
            this.appContext.startActivity(intent);
            // Remains true until onAppUnlocked. While VerifyActivity is not resumed,
            // onActivityResumed relaunches it for any other activity.
            this.pendingVerify = true;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        int remaining = this.startedActivityCount - 1;
        this.startedActivityCount = remaining;
        if (remaining == 0) {
            this.backgroundTimeMillis = System.currentTimeMillis();
            Log.d("SecurityController", "App goes to background");
        }
    }

    public final void onAppUnlocked() {
        Log.d("SecurityController", "App unlocked");
        this.pendingVerify = false;
    }

    private final boolean isLockRequired() {
        // Example: stopped at t=10000 ms and started at t=11500 ms gives 1500 < 2000, so no lock.
        // At t=12500 ms the stored settings decide.
        if (System.currentTimeMillis() - this.backgroundTimeMillis < LOCK_DELAY_MILLIS) {
            return false;
        }
        PreferencesStore prefs = PreferencesStore.getInstance(this.appContext);
        String pinCode = prefs.getSecurityPinCode();
        boolean isFingerprintUsed = prefs.isFingerprintUsed();
        // A non-blank stored PIN or the fingerprint setting is enough to lock.
        return !StringsKt.isBlank(pinCode) || isFingerprintUsed;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        AdjustAnalytics.INSTANCE.release();
        if (activity instanceof VerifyActivity) {
            this.verifyVisible = false;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        AdjustAnalytics.INSTANCE.onInit();
        if (activity instanceof VerifyActivity) {
            this.verifyVisible = true;
        } else if (this.pendingVerify) {
            launchVerify();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * False below API 23. From 23 on, true only when the fingerprint service exists, detects
         * hardware and has at least one enrolled fingerprint.
         */
        public final boolean isFingerprintEnrolled(Context context) {
            boolean enrolled = false;
            if (Build.VERSION.SDK_INT >= 23) {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService("fingerprint");
                if ((fingerprintManager != null && fingerprintManager.isHardwareDetected()) && fingerprintManager.hasEnrolledFingerprints()) {
                    enrolled = true;
                }
            }
            return enrolled;
        }
    }
}
