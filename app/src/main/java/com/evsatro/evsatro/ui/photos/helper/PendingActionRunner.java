/*
 * Runnable that PhotosHelper.onFamilyChanged posts to the main looper with a delay. It runs the
 * helper's current pending action, if one is set.
 */
package com.evsatro.evsatro.ui.photos.helper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class PendingActionRunner implements Runnable {
    public static final PendingActionRunner INSTANCE = new PendingActionRunner();

    PendingActionRunner() {
    }

    @Override
    public final void run() {
        // The action is read when the Runnable runs, not when it is posted, so the latest action
        // set by that time is the one that runs.
        Function0<Unit> pendingAction = PhotosHelper.instance.getPendingAction();
        if (pendingAction != null) {
            pendingAction.invoke();
        }
    }
}
