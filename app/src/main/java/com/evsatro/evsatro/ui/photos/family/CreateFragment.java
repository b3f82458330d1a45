/*
 * Shows the screen for creating a family photo group. Tapping the create button shows a progress
 * dialog and runs createFamily on an IO thread, with results delivered on the main thread. On
 * success the dialog closes and AddPhotosFragment opens; on failure CreateErrorHandler takes over.
 * Separately, initViews registers a pending action with PhotosHelper that reloads the family
 * timeline and then opens ViewPagerFragment. onDestroy clears that action and every create
 * subscription held in disposables.
 */
package com.evsatro.evsatro.ui.photos.family;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.photos.BasePhotosFragment;
import com.evsatro.evsatro.ui.photos.FamilyRootFragment;
import com.evsatro.evsatro.ui.photos.ViewPagerFragment;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.ViewItem;
import com.evsatro.evsatro.ui.view.FontButton;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public final class CreateFragment extends BasePhotosFragment {

    /**
     * Collects one subscription per tap on the create button, so a repeated tap adds another
     * request rather than replacing the first; all of them are disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @NonNull
    public ViewItem getTitleInfo() {
        return new ViewItem(getString(R.string.family__photos__title), false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_family_create;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        ((FamilyRootFragment) getNavigator()).applyToolbarConfig(getTitleInfo());

        FontButton createButton = view.findViewById(R.id.create_family_btn);
        createButton.setOnClickListener(v -> {
            // The dialog reference is captured by both callbacks below, which null-check it before
            // dismissing.
            final AlertDialog progressDialog = DialogUtils.factory.showProgressDialog(
                    (Context) getActivity(),
                    getString(R.string.common__progress__creating),
                    R.string.common__action__cancel,
                    true,
                    null
            );
            // subscribeOn moves the network call off the main thread, and observeOn brings
            // completion back to it, because dismissing the dialog and opening a fragment must run
            // on the UI thread.
            Completable request = PhotoManager.getFamilyManager().getOperations()
                    .createFamily(getString(R.string.family__defaultFamilyName), true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            final class OnCreateSuccess extends Lambda<Unit> implements Function0<Unit> {

                /**
                 * Runs on the main thread when the Completable finishes; the dialog is closed
                 * before the next screen opens, so it does not stay over AddPhotosFragment.
                 */
                public final void handleSuccess() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    openFragment(new AddPhotosFragment(), false, null);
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

            // rxkotlin's subscribeBy takes the error callback first and the completion callback
            // second, so a failure reaches CreateErrorHandler and a success reaches
            // OnCreateSuccess; exactly one of them runs per request.
            disposables.add(SubscribersKt.subscribeBy(request, new CreateErrorHandler(progressDialog), new OnCreateSuccess()));
        });

        final class FamilyReadyAction extends Lambda<Unit> implements Function0<Unit> {

            /**
             * Runs whenever PhotosHelper fires the pending action; the timeline reload has to
             * finish before ViewPagerFragment opens, so opening is done in the reload callback
             * rather than here.
             */
            public final void onReady() {

                final class TimelineReloadedAction extends Lambda<Unit> implements Function0<Unit> {

                    public final void onTimelineReloaded() {
                        openFragment(new ViewPagerFragment(), false, null);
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

                // The callback passed here runs after the reload, so the pager only opens once the
                // family timeline has been refreshed.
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

        // Registered on every initViews call and cleared again in onDestroy(), so the action does not
        // reach a fragment that has left.
        PhotosHelper.instance.setPendingAction(new FamilyReadyAction());
    }

    @Override
    public void onDestroy() {
        PhotosHelper.instance.setPendingAction(null);
        // clear() disposes the pending create requests, so their callbacks no longer touch the
        // dialog or open fragments after the view is gone.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Companion holds no members; it only exists as a static instance.
     */
    public static final Companion Companion = new Companion(null);

    public final static class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
