package com.evsatro.evsatro.ui.utils;

import androidx.lifecycle.Observer;

/**
 * Observer wrapper that forwards a value only once after it was marked pending,
 * and skips events that are already handled.
 */
public final class PendingObserver<T extends SingleEvent<? extends Object>> implements Observer<T> {
    private final Observer<? super T> delegate;
    private boolean pending = false;

    public PendingObserver(Observer<? super T> wrappedObserver) {
        delegate = wrappedObserver;
    }

    public final Observer<? super T> getDelegate() {
        return delegate;
    }

    @Override
    public void onChanged(T t) {
        // Delivers at most once per markPending. A null value passes, while an already handled
        // event is dropped but leaves the observer pending.
        if (pending && (t == null || !t.isHandled())) {
            pending = false;
            delegate.onChanged(t);
        }
    }

    public final void markPending() {
        pending = true;
    }
}
