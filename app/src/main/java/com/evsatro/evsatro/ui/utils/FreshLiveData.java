package com.evsatro.evsatro.ui.utils;

import androidx.lifecycle.q;
import androidx.lifecycle.x;
import androidx.lifecycle.y;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * A lifecycle-aware observable that emits only new data to its observers.
 * <p>
 * This class behaves like {@link x}, except that only data set after the latest
 * {@link #a(q, y)} will be delivered to an observer, and events that are already
 * handled are skipped.
 *
 * @param <T> The type of data held by this instance
 */
public final class FreshLiveData<T extends SingleEvent<? extends Object>> extends x<T> {

    /**
     * Wrappers for every registered observer, so a new value can mark each of them pending before
     * it is passed on.
     */
    private final androidx.collection.ArraySet<PendingObserver<? super T>> observers = new androidx.collection.ArraySet<>();

    @Override
    public void b(T value) {
        setFreshValue(value);
    }

    @Override
    public void a(q owner, y<? super T> observer) {
        // Each registration gets its own wrapper; registering the same observer twice yields two
        // wrappers.
        PendingObserver<? super T> wrapperObserver = new PendingObserver<>(observer);
        observers.add(wrapperObserver);
        super.a(owner, wrapperObserver);
    }

    @Override
    public void a(y<? super T> observer) {
        PendingObserver<? super T> wrapperObserver = new PendingObserver<>(observer);
        observers.add(wrapperObserver);
        super.a(wrapperObserver);
    }

    @Override
    public void b(y<? super T> observer) {
        // Callers may pass the original observer or its wrapper. For an original, the first
        // wrapper whose delegate equals it is removed.
        if (!(observer instanceof PendingObserver)) {
            Iterator<? extends PendingObserver<? super T>> it = observers.iterator();
            PendingObserver<? super T> wrapperObserver = null;
            while (it.hasNext()) {
                PendingObserver<? super T> o = it.next();
                if (Intrinsics.areEqual(o.getDelegate(), observer)) {
                    wrapperObserver = o;
                    break;
                }
            }
            // An observer that was never registered is ignored.
            if (wrapperObserver != null) {
                observers.remove(wrapperObserver);
                super.b(wrapperObserver);
            }
        } else {
            observers.remove(observer);
            super.b(observer);
        }
    }

    public void setFreshValue(T data) {
        // Marking happens before the value is passed on, so only observers present now receive it;
        // one added later stays non-pending until the next value.
        for (PendingObserver<? super T> observer : observers) { observer.markPending(); }
        super.b(data);
    }
}
