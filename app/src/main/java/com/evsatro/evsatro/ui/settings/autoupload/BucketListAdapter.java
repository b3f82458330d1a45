/*
 * Holds the bucket rows and turns switch taps into per-bucket enable requests on the photo
 * timeline. A tap or the all-buckets action changes a row's flag at once and adds the row to a
 * pending set. When the debounce timer fires, or when applySelection is called directly, one
 * setBucketEnabled request goes out per pending row. Each row keeps its in-flight request, so a
 * newer change or a list refresh can dispose it, and also keeps its last confirmed value, so a
 * failed request can revert the switch. After a refresh, a tap or a failure, the listener is told
 * whether every row is now enabled.
 */
package com.evsatro.evsatro.ui.settings.autoupload;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.tool.TickTimer;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.logging.Logger2;
import com.telkomsel.cloudmax.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BucketListAdapter extends RecyclerView.Adapter<BucketListAdapter.BucketViewHolder> {
    public static final Companion companion = new Companion(null);
    /**
     * Told whether every row is enabled after a list refresh, a row tap or a failed request. It
     * may be null, and then no report is made.
     */
    private OnBucketsCheckedListener listener;
    /**
     * The running debounce timer, or null before the first change; restartDebounce and
     * applySelection cancel it.
     */
    private TickTimer refreshTimer;
    /**
     * Rows in name order; updateBuckets replaces them all at once.
     */
    private List<SelectableBucket> items = new ArrayList<>();
    /**
     * Rows changed since the last apply, created on first use. A row marked twice is held once,
     * and its latest flag is the one sent.
     */
    private final Lazy selectedBuckets$delegate = LazyKt.lazy(SelectedSetFactory.INSTANCE);

    public static final List access$getItems$p(BucketListAdapter adapter) {
        return adapter.items;
    }

    public static final void access$markSelected(BucketListAdapter adapter, SelectableBucket selectableBucket, boolean z) {
        adapter.markSelected(selectableBucket, z);
    }

    public static final void access$restartDebounce(BucketListAdapter adapter) {
        adapter.restartDebounce();
    }

    public final void setListener(OnBucketsCheckedListener onBucketsCheckedListener) {
        this.listener = onBucketsCheckedListener;
    }

    public final OnBucketsCheckedListener getListener() {
        return this.listener;
    }

    /**
     * Replaces the rows. It drops unapplied changes, disposes each old row's in-flight request,
     * sorts the new buckets by name, and starts each row with its reported enabled flag as both
     * its shown and its confirmed value.
     */
    public final void updateBuckets(List<BucketItem> list) {
        Intrinsics.checkParameterIsNotNull(list, "value");
        getSelectedBuckets().clear();
        for (SelectableBucket selectableBucket : this.items) {
            Disposable disposable = selectableBucket.getDisposable();
            if (disposable != null) {
                disposable.dispose();
            }
        }
        this.items.clear();
        for (BucketItem bucketItem : CollectionsKt.sortedWith(list, new BucketNameComparator<BucketItem>())) {
            // The 4 and the trailing null go to the defaulting constructor, which leaves the row
            // without a request.
            this.items.add(new SelectableBucket(bucketItem, bucketItem.isEnabled(), null, 4, null));
        }
        OnBucketsCheckedListener onBucketsCheckedListener = this.listener;
        // z becomes true at the first disabled row. For example, flags on, off, on stop at the
        // second row and report false. An empty list leaves z false and reports true.
        if (onBucketsCheckedListener != null) {
            List<SelectableBucket> list2 = this.items;
            boolean z = false;
            if (!(list2 instanceof Collection) || !list2.isEmpty()) {
                Iterator<SelectableBucket> it = list2.iterator();
                while (true) {
                    if (it.hasNext()) {
                        if (!it.next().isEnabled()) {
                            z = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            onBucketsCheckedListener.onAllChecked(!z);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the pending set and then marks every row with the given value. The next apply
     * therefore sends a request for each row, including rows that already held that value.
     */
    public final void setAllBucketsEnabled(boolean enabled) {
        getSelectedBuckets().clear();
        for (SelectableBucket markSelected : this.items) {
            markSelected(markSelected, enabled);
        }
        notifyDataSetChanged();
        restartDebounce();
    }

    /**
     * Cancels the timer first so it cannot run a second apply for the same changes. It then sends
     * each pending row's current flag and empties the set; an empty set sends nothing.
     */
    public final void applySelection() {
        TickTimer tickTimer = this.refreshTimer;
        if (tickTimer != null) {
            tickTimer.cancel();
        }
        for (SelectableBucket enableBucket : getSelectedBuckets()) {
            enableBucket(enableBucket);
        }
        getSelectedBuckets().clear();
    }

    @Override
    public BucketViewHolder onCreateViewHolder(ViewGroup viewGroup, int i2) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext())
                .inflate(com.telkomsel.cloudmax.R.layout.item_bucket, viewGroup, false);
        Intrinsics.checkExpressionValueIsNotNull(inflate, "LayoutInflater.from(pare\u2026em_bucket, parent, false)");
        return new BucketViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(BucketViewHolder bucketViewHolder, int i2) {
        Intrinsics.checkParameterIsNotNull(bucketViewHolder, "holder");
        bucketViewHolder.bind(this.items.get(i2));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int i2) {
        // The row id is the bucket id parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(this.items.get(i2).getBucket().getBucketId());
    }

    /**
     * Sends one row's current flag to the timeline on an io thread and handles the result on the
     * main thread. On success the sent value becomes the confirmed value. On failure the row
     * reverts, the all-checked report is recomputed, every row is rebound and the error is logged.
     */
    private final void enableBucket(final SelectableBucket selectableBucket) {
        // A disposed earlier request delivers no result, so only the newest request for this row
        // can update it.
        Disposable disposable = selectableBucket.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
        Completable completable = PhotoManager.getTimeline().setBucketEnabled(selectableBucket.getBucket().getBucketId(), selectableBucket.isEnabled())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Intrinsics.checkExpressionValueIsNotNull(completable, "PhotoManager.timeline.se\u2026dSchedulers.mainThread())");
        final Function0<Unit> logger = new EnableBucketLogger(selectableBucket);
        // Captured now so that success records the value actually sent, even if the row is toggled
        // again before the result arrives.
        final boolean requested = selectableBucket.isEnabled();
        Function0<Unit> onComplete = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                selectableBucket.serverEnabled = requested;
                return logger.invoke();
            }
        };
        final class EnableBucketErrorHandler extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                onError((Throwable) o);
                return Unit.INSTANCE;
            }

            public final void onError(Throwable it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                // Revert the switch to the state the server last held
                SelectableBucket bucket = selectableBucket;
                bucket.setEnabled(bucket.serverEnabled);
                OnBucketsCheckedListener onBucketsCheckedListener = BucketListAdapter.this.listener;
                if (onBucketsCheckedListener != null) {
                    boolean allChecked = true;
                    for (SelectableBucket item : BucketListAdapter.this.items) {
                        if (!item.isEnabled()) {
                            allChecked = false;
                            break;
                        }
                    }
                    onBucketsCheckedListener.onAllChecked(allChecked);
                }
                BucketListAdapter.this.notifyDataSetChanged();
                Logger2.getLogger().error("BucketListAdapter", "enableBucket operation failed. ", it);
            }

            EnableBucketErrorHandler() {
                super(1);
            }
        }
        // The request is kept on the row so that markSelected, updateBuckets or a later
        // enableBucket can cancel it.
        selectableBucket.setDisposable(SubscribersKt.subscribeBy(completable, new EnableBucketErrorHandler(), onComplete));
    }

    /**
     * Each call cancels the previous timer before it starts a new one, so a quick series of
     * changes leads to one applySelection.
     */
    private final void restartDebounce() {
        TickTimer tickTimer = this.refreshTimer;
        if (tickTimer != null) {
            tickTimer.cancel();
        }
        // Pending selection changes are applied once the delay passes without new changes
        this.refreshTimer = new TickTimer(500L, 500L) {
            @Override
            public void onFinish() {
                BucketListAdapter.this.applySelection();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Disposes the row's in-flight request, sets the new flag at once so the switch shows it on
     * rebind, and queues the row for the next apply.
     */
    private final void markSelected(SelectableBucket selectableBucket, boolean z) {
        Disposable disposable = selectableBucket.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
        selectableBucket.setEnabled(z);
        getSelectedBuckets().add(selectableBucket);
    }

    private final Set<SelectableBucket> getSelectedBuckets() {
        return (Set<SelectableBucket>) this.selectedBuckets$delegate.getValue();
    }

    public interface OnBucketsCheckedListener {
        void onAllChecked(boolean z);
    }

    /**
     * One row: the bucket, the flag the switch shows, the last value the server confirmed, and the
     * pending request, if any. With no equals or hashCode of its own, it is matched in the pending
     * set by identity.
     */
    public static final class SelectableBucket {
        private BucketItem bucket;
        private boolean enabled;
        /**
         * Equal to enabled when the row is built. It changes only when a request completes and is
         * read on failure to revert the switch.
         */
        private boolean serverEnabled;
        private Disposable disposable;

        public SelectableBucket(BucketItem bucketItem, boolean enabled, Disposable disposable) {
            Intrinsics.checkParameterIsNotNull(bucketItem, "bucket");
            this.bucket = bucketItem;
            this.enabled = enabled;
            this.serverEnabled = enabled;
            this.disposable = disposable;
        }

        public final BucketItem getBucket() {
            return this.bucket;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public final boolean isEnabled() {
            return this.enabled;
        }

        // Default-argument constructor: bit 4 of the mask leaves the disposable unset
        public SelectableBucket(BucketItem bucketItem, boolean enabled, Disposable disposable, int mask, DefaultConstructorMarker marker) {
            this(bucketItem, enabled, (mask & 4) != 0 ? null : disposable);
        }

        public final void setDisposable(Disposable disposable) {
            this.disposable = disposable;
        }

        public final Disposable getDisposable() {
            return this.disposable;
        }
    }

    /**
     * Finds a row's title, path, switch and clickable content view once, when the holder is
     * created; a missing view fails the not-null check.
     */
    public final class BucketViewHolder extends RecyclerView.ViewHolder {
        private final FontTextView title;
        private final FontTextView path;
        private final SwitchCompat bucketSwitch;
        private final RelativeLayout contentView;

        public BucketViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            FontTextView fontTextView = (FontTextView) view.findViewById(R.id.title);
            Intrinsics.checkExpressionValueIsNotNull(fontTextView, "view.title");
            this.title = fontTextView;
            FontTextView fontTextView2 = (FontTextView) view.findViewById(R.id.path);
            Intrinsics.checkExpressionValueIsNotNull(fontTextView2, "view.path");
            this.path = fontTextView2;
            SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.bucket_switch);
            Intrinsics.checkExpressionValueIsNotNull(switchCompat, "view.bucket_switch");
            this.bucketSwitch = switchCompat;
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.contentView);
            Intrinsics.checkExpressionValueIsNotNull(relativeLayout, "view.contentView");
            this.contentView = relativeLayout;
        }

        /**
         * Fills one row, and a bucket named "/" shows the device model as its title. Each bind
         * sets a new click listener, replacing the one left from the row's previous item.
         */
        public final void bind(final SelectableBucket selectableBucket) {
            Intrinsics.checkParameterIsNotNull(selectableBucket, "item");
            if (Intrinsics.areEqual((Object) selectableBucket.getBucket().getName(), (Object) "/")) {
                this.title.setText(Build.MODEL);
            } else {
                this.title.setText(selectableBucket.getBucket().getName());
            }
            this.path.setText(selectableBucket.getBucket().getPath());
            this.bucketSwitch.setChecked(selectableBucket.isEnabled());
            this.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SwitchCompat bucketSwitch = BucketViewHolder.this.bucketSwitch;
                    // The switch flips first and its new value is what gets marked, so the row's
                    // flag follows what the user sees. Then come the all-checked report, computed
                    // as in updateBuckets, and a restart of the debounce.
                    bucketSwitch.setChecked(!bucketSwitch.isChecked());
                    BucketListAdapter.access$markSelected(BucketListAdapter.this, selectableBucket, bucketSwitch.isChecked());
                    OnBucketsCheckedListener onBucketsCheckedListener = BucketListAdapter.this.getListener();
                    if (onBucketsCheckedListener != null) {
                        Iterable iterable = BucketListAdapter.access$getItems$p(BucketListAdapter.this);
                        boolean z = false;
                        if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                            Iterator iterator = iterable.iterator();
                            while (true) {
                                if (iterator.hasNext()) {
                                    if (!((SelectableBucket) iterator.next()).isEnabled()) {
                                        z = true;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        onBucketsCheckedListener.onAllChecked(!z);
                    }
                    BucketListAdapter.access$restartDebounce(BucketListAdapter.this);
                }
            });
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
