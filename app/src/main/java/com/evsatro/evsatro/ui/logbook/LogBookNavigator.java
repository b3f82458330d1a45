/*
 * Turns logbook actions into navigation on the DashboardActivity: opening screens by number,
 * optionally with arguments, selecting tabs, and opening settings or subscriptions. Photo and
 * section actions open screen 1 when photos is true and screen 5 otherwise.
 */
package com.evsatro.evsatro.ui.logbook;

import android.content.Context;
import android.os.Bundle;

import com.evsatro.evsatro.subscriptions.SubscriptionsNavigator;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.photos.ViewPagerFragment;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;

import kotlin.jvm.internal.Intrinsics;

public final class LogBookNavigator {

    private final DashboardActivity activity;
    private final LogBookFragment fragment;

    /**
     * The contacts rows (backup done, enable backup) lead to the contacts screen.
     */
    public final void goBack() {
        this.activity.openScreen(3, null);
    }

    public final void openPhoto(AlbumItem item, boolean photos, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The arguments come from ViewPagerFragment, so the opened screen receives the given item.
        Bundle bundle = ViewPagerFragment.Companion.createArguments(item);
        this.activity.openScreen(photos ? 1 : 5, bundle);
    }

    public final void openSection(boolean photos) {
        this.activity.openScreen(photos ? 1 : 5, null);
    }

    public final void openSubscriptions() {
        // Subscriptions open through SubscriptionsNavigator rather than openScreen, with the
        // activity passed as a FragmentActivity.
        SubscriptionsNavigator.openSubscriptions((androidx.fragment.app.FragmentActivity) this.activity);
    }

    public final void openFamilyCloud() {
        // Tabs are picked by index through selectTab, separately from the screen numbers used by
        // openScreen.
        this.activity.selectTab(6);
    }

    public final void openCleaner() {
        this.activity.selectTab(4);
    }

    public final void navigateToSettings() {
        this.activity.openSettings();
    }

    public LogBookNavigator(DashboardActivity dashboardActivity, LogBookFragment logbookFragment) {
        super();
        Intrinsics.checkNotNullParameter(dashboardActivity, "dashboardActivity");
        Intrinsics.checkNotNullParameter(logbookFragment, "logbookFragment");
        this.activity = dashboardActivity;
        this.fragment = logbookFragment;
    }
}
