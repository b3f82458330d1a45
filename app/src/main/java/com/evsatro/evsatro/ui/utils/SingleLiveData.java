package com.evsatro.evsatro.ui.utils;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * <p>
 * A value is delivered only once after it was set, and only if it is not null.
 * <p>
 * Note that only one observer is going to be notified of changes.
 */
public final class SingleLiveData<T> extends MutableLiveData<T> {
    private static final String TAG = "SingleLiveData";

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Raised by each new value and cleared by the first delivery, so one value reaches at most one
     * observer.
     */
    private final AtomicBoolean pendingFlag = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
        }

        super.observe(owner, new Observer<T>() {
            @Override
            public final void onChanged(T t) {
                // Null values, such as the one set by clearValue, are never delivered and leave
                // the flag raised.
                if (t != null) {
                    if (pendingFlag.compareAndSet(true, false)) {
                        observer.onChanged(t);
                        removeObserver(observer);
                    }
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        // Raised before the value is passed on, so the wrapper sees it set when it runs.
        pendingFlag.set(true);
        super.setValue(value);
    }

    public final void clearValue() {
        // A null value also raises the flag; the wrapper skips null, so the next non-null value is
        // still delivered once.
        setValue(null);
    }
}
