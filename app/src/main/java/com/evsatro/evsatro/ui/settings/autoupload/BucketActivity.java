/*
 * Shows the device's media buckets as a list of switches with a master switch, so the user can
 * pick which folders take part in automatic upload. onStart checks storage permission and then
 * subscribes to the photo timeline's bucket stream. Each result goes to the adapter and, through
 * updateState, switches the screen between the spinner, the empty placeholder and the folder list.
 * The adapter reports whether every bucket is on, and the master switch follows that report. A tap
 * on the master row pushes its value to every bucket, and onStop cancels the subscription and has
 * the adapter apply any toggles still pending.
 */
package com.evsatro.evsatro.ui.settings.autoupload;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.BaseActivity;
import com.evsatro.evsatro.tool.b.PermissionRequests;
import com.evsatro.evsatro.tool.b.PermissionsHandler;
import com.evsatro.evsatro.ui.DialogUtils;
import com.evsatro.evsatro.ui.photos.helper.LoadState;
import com.evsatro.evsatro.ui.utils.SpinnerImageView;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.telkomsel.cloudmax.R;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.logging.Logger2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxkotlin.SubscribersKt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

public final class BucketActivity extends BaseActivity {
    public static final Companion companion = new Companion(null);
    /**
     * The current bucket subscription. Each new load disposes the previous one first, so one
     * stream at most drives the list; the loaded handlers and onStop also dispose it.
     */
    private Disposable disposable;
    /**
     * Map from view id to the view found for it, created on first use by _$_findCachedViewById.
     */
    private HashMap _$_findViewCache;
    /**
     * Starts as EMPTY so the first subscription shows the spinner. Once a list has been shown the
     * state is NOT_EMPTY, and a later reload keeps the list on screen instead of the spinner.
     */
    private LoadState state = LoadState.EMPTY;
    /**
     * A single adapter for the life of the activity; it holds the pending selections that onStop
     * applies.
     */
    private final BucketListAdapter adapter = new BucketListAdapter();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * These static accessors let the anonymous and local classes below read and write the
     * activity's private adapter, disposable and state, and call updateState.
     */
    public static final BucketListAdapter access$getAdapter$p(BucketActivity activity) {
        return activity.adapter;
    }

    public static final void access$updateState(BucketActivity activity, LoadState loadState) {
        activity.updateState(loadState);
    }

    public static final void access$setDisposable$p(BucketActivity activity, Disposable disposable) {
        activity.disposable = disposable;
    }

    public static final Disposable access$getDisposable$p(BucketActivity activity) {
        return activity.disposable;
    }

    public static final LoadState access$getState$p(BucketActivity activity) {
        return activity.state;
    }

    /**
     * Makes exactly one of the folder list, the empty placeholder and the spinner visible, to
     * match the given state; for example, LOADING shows only update_indicator. The views change on
     * the UI thread, while the field is written on the calling thread. A view that is not found is
     * skipped.
     */
    private final void updateState(LoadState loadState) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                RelativeLayout relativeLayout = (RelativeLayout) BucketActivity.this._$_findCachedViewById(R.id.layout_folders);
                if (relativeLayout != null) {
                    ViewUtilsKt.setVisible(relativeLayout, loadState == LoadState.NOT_EMPTY);
                }
                FrameLayout frameLayout = (FrameLayout) BucketActivity.this._$_findCachedViewById(R.id.layout_empty);
                if (frameLayout != null) {
                    ViewUtilsKt.setVisible(frameLayout, loadState == LoadState.EMPTY);
                }
                SpinnerImageView spinnerImageView = (SpinnerImageView) BucketActivity.this._$_findCachedViewById(R.id.update_indicator);
                if (spinnerImageView != null) {
                    ViewUtilsKt.setVisible(spinnerImageView, loadState == LoadState.LOADING);
                }
            }
        });
        this.state = loadState;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.telkomsel.cloudmax.R.layout.activity_bucket);
        setupActionBar(getString(com.telkomsel.cloudmax.R.string.settings__mediaUpload__selectFolders));
        // Keeps the master switch in step whenever the adapter recomputes whether every bucket is
        // enabled. setChecked here changes only the switch and does not touch the buckets.
        this.adapter.setListener(new BucketListAdapter.OnBucketsCheckedListener() {
            @Override
            public void onAllChecked(boolean z) {
                SwitchCompat switchCompat = (SwitchCompat) BucketActivity.this._$_findCachedViewById(R.id.all_buckets_switch);
                Intrinsics.checkExpressionValueIsNotNull(switchCompat, "all_buckets_switch");
                switchCompat.setChecked(z);
            }
        });
        RecyclerView recyclerView = (RecyclerView) _$_findCachedViewById(R.id.recycler_view);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "recycler_view");
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView recyclerView2 = (RecyclerView) _$_findCachedViewById(R.id.recycler_view);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView2, "recycler_view");
        recyclerView2.setAdapter(this.adapter);
        ((LinearLayout) _$_findCachedViewById(R.id.all_buckets_selector)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SwitchCompat switchCompat = (SwitchCompat) BucketActivity.this._$_findCachedViewById(R.id.all_buckets_switch);
                Intrinsics.checkExpressionValueIsNotNull(switchCompat, "all_buckets_switch");
                SwitchCompat switchCompat2 = (SwitchCompat) BucketActivity.this._$_findCachedViewById(R.id.all_buckets_switch);
                Intrinsics.checkExpressionValueIsNotNull(switchCompat2, "all_buckets_switch");
                switchCompat.setChecked(!switchCompat2.isChecked());
                BucketListAdapter bucketListAdapter = BucketActivity.access$getAdapter$p(BucketActivity.this);
                SwitchCompat switchCompat3 = (SwitchCompat) BucketActivity.this._$_findCachedViewById(R.id.all_buckets_switch);
                Intrinsics.checkExpressionValueIsNotNull(switchCompat3, "all_buckets_switch");
                bucketListAdapter.setAllBucketsEnabled(switchCompat3.isChecked());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applies the saved state so visibility is correct again each time the activity becomes
        // visible.
        updateState(this.state);
        Context context = this;
        // With storage permission the bucket stream is subscribed at once. Without it, the else
        // branch asks for permission and runs the same load only if it is granted.
        if (PermissionsHandler.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Disposable disposable = access$getDisposable$p(this);
            if (disposable != null) {
                disposable.dispose();
            }
            // Delivery moves to the main thread because the handlers change views and the adapter.
            Observable<List<BucketItem>> observable = PhotoManager.getTimeline().getBuckets()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer() {
                @Override
                public void accept(Object o) {
                    handleSubscribe((Disposable) o);
                }

                public final void handleSubscribe(Disposable subscription) {
                    // Only an empty screen switches to the spinner; buckets already listed stay
                    // visible while they reload.
                    if (BucketActivity.access$getState$p(BucketActivity.this) == LoadState.EMPTY) {
                        BucketActivity.access$updateState(BucketActivity.this, LoadState.LOADING);
                    }
                }
            });
            Intrinsics.checkExpressionValueIsNotNull(observable, "PhotoManager.timeline.ge\u2026ING\n                    }");
            final class BucketsLoadedHandler extends Lambda implements Function1 {
                @Override
                public Object invoke(Object o) {
                    onLoaded((List) o);
                    return Unit.INSTANCE;
                }

                public final void onLoaded(List<BucketItem> list) {
                    Logger2.getLogger()
                            .debug("BucketActivity", "getBucketListObservable operation success. size = " + list.size());
                    // An empty list shows the placeholder and any other list shows the folders.
                    // The adapter then rebuilds its rows, which drops selections not yet applied.
                    BucketActivity.access$updateState(BucketActivity.this, list.isEmpty() ? LoadState.EMPTY : LoadState.NOT_EMPTY);
                    BucketListAdapter bucketListAdapter = BucketActivity.access$getAdapter$p(BucketActivity.this);
                    Intrinsics.checkExpressionValueIsNotNull(list, "it");
                    bucketListAdapter.updateBuckets(list);
                    // Once a non-empty list has arrived, further updates are no longer observed
                    if (!list.isEmpty()) {
                        Disposable current = BucketActivity.access$getDisposable$p(BucketActivity.this);
                        if (current != null) {
                            current.dispose();
                        }
                    }
                }

                BucketsLoadedHandler() {
                    super(1);
                }
            }
            Function1 loadedHandler = new BucketsLoadedHandler();
            final class BucketsErrorHandler extends Lambda implements Function1 {
                @Override
                public Object invoke(Object o) {
                    onError((Throwable) o);
                    return Unit.INSTANCE;
                }

                /**
                 * On failure the screen falls back to the empty placeholder, a message dialog is
                 * built with the default error text, and the throwable is logged.
                 */
                public final void onError(Throwable it) {
                    Intrinsics.checkParameterIsNotNull(it, "it");
                    BucketActivity.access$updateState(BucketActivity.this, LoadState.EMPTY);
                    BucketActivity activity = BucketActivity.this;
                    DialogUtils.createMessageDialog(activity,
                            activity.getString(com.telkomsel.cloudmax.R.string.common__error__default));
                    Logger2.getLogger().error("BucketActivity", "getBucketListObservable operation failed. ", it);
                }

                BucketsErrorHandler() {
                    super(1);
                }
            }
            // subscribeBy takes the error handler, a completion action that does nothing, and the
            // next handler, in that order. The returned Disposable is stored so the next load, the
            // loaded handler or onStop can cancel it.
            access$setDisposable$p(this, SubscribersKt.subscribeBy(observable, new BucketsErrorHandler(), () -> Unit.INSTANCE, loadedHandler));
        } else {
            // The activity itself is the requester; the result comes back through
            // permissionsListener.
            PermissionsHandler.PermissionRequester requester = this;
            PermissionsHandler.ResultCallback permissionsListener = new PermissionsHandler.ResultCallback() {
                @Override
                public final void onPermissionsReqResult(boolean z, String[] permissions) {
                    // Only a grant does anything here; on denial the screen keeps its current
                    // state and no load starts.
                    if (z) {
                        // Starts a local timeline sync and turns any error into completion, so a
                        // failed sync cannot reach an error handler. The sync is not kept, so
                        // nothing disposes it.
                        PhotoManager.getTimeline().syncLocalTimeline().onErrorComplete().subscribe();
                        Disposable disposable = BucketActivity.access$getDisposable$p(BucketActivity.this);
                        if (disposable != null) {
                            disposable.dispose();
                        }
                        BucketActivity activity = BucketActivity.this;
                        // The load runs as in the granted branch: any earlier subscription is
                        // disposed, the spinner shows only from EMPTY, and results reach the main
                        // thread.
                        Observable<List<BucketItem>> observable = PhotoManager.getTimeline().getBuckets()
                                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Consumer() {
                            @Override
                            public void accept(Object o) {
                                handleSubscribe((Disposable) o);
                            }

                            public final void handleSubscribe(Disposable subscription) {
                                if (BucketActivity.access$getState$p(BucketActivity.this) == LoadState.EMPTY) {
                                    BucketActivity.access$updateState(BucketActivity.this, LoadState.LOADING);
                                }
                            }
                        });
                        Intrinsics.checkExpressionValueIsNotNull(observable, "PhotoManager.timeline.ge\u2026ING\n                    }");
                        final class GrantedBucketsLoadedHandler extends Lambda implements Function1 {
                            @Override
                            public Object invoke(Object o) {
                                onLoaded((List) o);
                                return Unit.INSTANCE;
                            }

                            public final void onLoaded(List<BucketItem> list) {
                                Logger2.getLogger()
                                        .debug("BucketActivity",
                                        "getBucketListObservable operation success. size = " + list.size());
                                BucketActivity.access$updateState(BucketActivity.this, list.isEmpty() ? LoadState.EMPTY : LoadState.NOT_EMPTY);
                                BucketListAdapter bucketListAdapter = BucketActivity.access$getAdapter$p(BucketActivity.this);
                                Intrinsics.checkExpressionValueIsNotNull(list, "it");
                                bucketListAdapter.updateBuckets(list);
                                if (!list.isEmpty()) {
                                    Disposable current = BucketActivity.access$getDisposable$p(BucketActivity.this);
                                    if (current != null) {
                                        current.dispose();
                                    }
                                }
                            }

                            GrantedBucketsLoadedHandler() {
                                super(1);
                            }
                        }
                        Function1 loadedHandler = new GrantedBucketsLoadedHandler();
                        final class GrantedBucketsErrorHandler extends Lambda implements Function1 {
                            @Override
                            public Object invoke(Object o) {
                                onError((Throwable) o);
                                return Unit.INSTANCE;
                            }

                            public final void onError(Throwable it) {
                                Intrinsics.checkParameterIsNotNull(it, "it");
                                BucketActivity.access$updateState(BucketActivity.this, LoadState.EMPTY);
                                DialogUtils.createMessageDialog(
                                        BucketActivity.this,
                                        BucketActivity.this.getString(com.telkomsel.cloudmax.R.string.common__error__default));
                                Logger2.getLogger()
                                        .error("BucketActivity", "getBucketListObservable operation failed. ", it);
                            }

                            GrantedBucketsErrorHandler() {
                                super(1);
                            }
                        }
                        // The subscription is stored on the activity so that onStop and the next
                        // onStart can cancel it.
                        BucketActivity.access$setDisposable$p(activity,
                                SubscribersKt.subscribeBy(observable, new GrantedBucketsErrorHandler(), () -> Unit.INSTANCE, loadedHandler));
                    }
                }
            };
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            // The denial text is a format string filled with the app name as its single argument.
            String string = getString(com.telkomsel.cloudmax.R.string.permissions__denied__selectUploadFolders);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(deniedStringId)");
            String message = String.format(string,
                    Arrays.copyOf(new Object[]{getString(com.telkomsel.cloudmax.R.string.app__name)}, 1));
            Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(format, *args)");
            // Shows the message and requests storage permission; the outcome arrives in
            // permissionsListener.
            PermissionRequests.requestStoragePermissionWithMessage(context, requester, permissionsListener, false, message);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the bucket stream so no update reaches the adapter while the activity is stopped.
        Disposable disposable = this.disposable;
        if (disposable != null) {
            disposable.dispose();
        }
        // Sends toggles still waiting on the debounce timer now, rather than leaving them to a
        // timer that may not fire before the user leaves.
        this.adapter.applySelection();
    }

    /**
     * Looks up each view once and reuses it. A lookup that found nothing is stored as null, and
     * because get then returns null, that id is searched again on every later call.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this._$_findViewCache.put(id, view);
        }
        return view;
    }
}
