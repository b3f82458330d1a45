package com.evsatro.evsatro.ui.utils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * A lifecycle-aware observable that emits only new data to its observers.
 * <p>
 * This class behaves like {@link MutableLiveData}, except that only data set after the latest
 * {@link #observe(LifecycleOwner, Observer)} will be delivered to an observer, and events that are already
 * handled are skipped.
 *
 * @param <T> The type of data held by this instance
 */
public final class FreshLiveData<T extends SingleEvent<? extends Object>> extends MutableLiveData<T> {

    /**
     * Wrappers for every registered observer, so a new value can mark each of them pending before
     * it is passed on.
     */
    private final androidx.collection.ArraySet<PendingObserver<? super T>> observers = new androidx.collection.ArraySet<>();

    @Override
    public void setValue(T value) {
        setFreshValue(value);
    }

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // Each registration gets its own wrapper; registering the same observer twice yields two
        // wrappers.
        PendingObserver<? super T> wrapperObserver = new PendingObserver<>(observer);
        observers.add(wrapperObserver);
        super.observe(owner, wrapperObserver);
    }

    @Override
    public void observeForever(Observer<? super T> observer) {
        PendingObserver<? super T> wrapperObserver = new PendingObserver<>(observer);
        observers.add(wrapperObserver);
        super.observeForever(wrapperObserver);
    }

    @Override
    public void removeObserver(Observer<? super T> observer) {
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
                super.removeObserver(wrapperObserver);
            }
        } else {
            observers.remove(observer);
            super.removeObserver(observer);
        }
    }

    public void setFreshValue(T data) {
        // Marking happens before the value is passed on, so only observers present now receive it;
        // one added later stays non-pending until the next value.
        for (PendingObserver<? super T> observer : observers) { observer.markPending(); }
        super.setValue(data);
    }
}
