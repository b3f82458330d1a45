package com.evsatro.evsatro.ui.photos.family;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.AppRes.ViewIds;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.photos.BasePhotosFragment;
import com.evsatro.evsatro.ui.photos.ViewPagerFragment;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import io.reactivex.h.c_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

/**
 * Screen for creating a family. A successful create goes to AddPhotosFragment. The pending action
 * registered in initViews reloads the family timeline and then opens ViewPagerFragment.
 */
public final class CreateFragment extends BasePhotosFragment {

    @NonNull
    @Override
    public ViewItem getTitleInfo() {
        return new ViewItem(getString(R.string.family__photos__title), false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_family_create;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        getActionModeBar().setTitleInfo(getTitleInfo(), true);

        FontButton createButton = view.findViewById(ViewIds.create_family_btn);
        // Each click shows its own progress dialog and starts a new create request. Both outcome
        // callbacks dismiss that dialog, so it closes on success and on failure.
        createButton.setOnClickListener(v -> {
            final AlertDialog progressDialog = DialogUtils.Companion.showProgressDialog$default(
                    DialogUtils.Companion,
                    (Context) x(),
                    getString(R.string.common__progress__creating),
                    0,
                    false,
                    null,
                    28,
                    null
            );
            io.reactivex.b_2 request = PhotoManager.getFamilyManager().get()
                    .createFamily(getString(R.string.family__defaultFamilyName), true)
                    .b(io.reactivex.i.a_2.b())
                    .a(io.reactivex.a.b.a_2.a());

            final class OnCreateSuccess extends Lambda implements Function0<Unit> {

                public final void handleSuccess() {
                    // Dismiss before navigating so the progress dialog is not left over the next
                    // screen.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    navigateTo(new AddPhotosFragment(), false, null);
                    Logger2.getLogger().info("CreateFragment", "Family creation: success");
                }

                @Override
                public Unit invoke() {
                    handleSuccess();
                    return Unit.INSTANCE;
                }

                OnCreateSuccess() {
                    super(0);
                }
            }

            // CreateErrorHandler receives the same dialog, so a failed create also closes it.
            c_2.a(request, new CreateErrorHandler(progressDialog), new OnCreateSuccess());
        });

        // Runs only when PhotosHelper invokes the pending action. The family timeline is reloaded
        // first, and navigation happens only in the reload callback, so ViewPagerFragment opens
        // after the reload.
        final class FamilyReadyAction extends Lambda implements Function0<Unit> {

            public final void onReady() {

                final class TimelineReloadedAction extends Lambda implements Function0<Unit> {

                    public final void onTimelineReloaded() {
                        navigateTo(new ViewPagerFragment(), false, null);
                    }

                    @Override
                    public Unit invoke() {
                        onTimelineReloaded();
                        return Unit.INSTANCE;
                    }

                    TimelineReloadedAction() {
                        super(0);
                    }
                }

                PhotosHelper.reloadTimeline(PhotoManager.getFamilyTimeline(), false, new TimelineReloadedAction());
            }

            @Override
            public Unit invoke() {
                onReady();
                return Unit.INSTANCE;
            }

            FamilyReadyAction() {
                super(0);
            }
        }

        // Registered on every initViews call and cleared again in R(), so the action does not
        // reach a fragment that has left.
        PhotosHelper.INSTANCE.setPendingAction(new FamilyReadyAction());
    }

    @Override
    public void R() {
        PhotosHelper.INSTANCE.setPendingAction(null);
        super.R();
    }

    public static final Companion Companion = new Companion(null);

    public final static class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
