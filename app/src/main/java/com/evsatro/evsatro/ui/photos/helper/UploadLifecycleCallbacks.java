/*
 * Counts started activities to tell foreground from background, and switches one numeric upload
 * setting to match. Every activity start sets the fourth UploadConfig.copy argument to 0.05, and
 * the stop that brings the count to zero sets it to 0.3. All other fields are copied from the
 * current config, so only that value changes.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UploadLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public static final Companion Companion = new Companion(null);

    private final Context context;
    /**
     * Number of activities started but not yet stopped; 0 means none are in the started state.
     */
    private int startedCount;

    public UploadLifecycleCallbacks(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The 0-to-1 change only logs; the config below is applied on every start, including moves
        // between activities.
        if (startedCount == 0) {
            Log.d("BatteryLevelCtrl", "App goes to foreground");
        }
        PhotoManager.getUploadManager().setConfig(
                PhotoManager.getUploadManager().getConfig().copy(PhotoManager.getUploadManager().getConfig().isAutoUploadEnabled(), PhotoManager.getUploadManager().getConfig().isMobileUploadAllowed(), PhotoManager.getUploadManager().getConfig().isRoamingUploadAllowed(), .05f, PhotoManager.getUploadManager().getConfig().isVideoUploadEnabled(), PhotoManager.getUploadManager().getConfig().isPhotosFirst(), PhotoManager.getUploadManager().getConfig().getMaxRetryCount())
        );
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The decrement comes first, so the background value is applied only when the last started
        // activity stops, not on every stop.
        if (--startedCount == 0) {
            Log.d("BatteryLevelCtrl", "App goes to background");
            PhotoManager.getUploadManager().setConfig(
                    PhotoManager.getUploadManager().getConfig().copy(PhotoManager.getUploadManager().getConfig().isAutoUploadEnabled(), PhotoManager.getUploadManager().getConfig().isMobileUploadAllowed(), PhotoManager.getUploadManager().getConfig().isRoamingUploadAllowed(), .3f, PhotoManager.getUploadManager().getConfig().isVideoUploadEnabled(), PhotoManager.getUploadManager().getConfig().isPhotosFirst(), PhotoManager.getUploadManager().getConfig().getMaxRetryCount())
            );
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
