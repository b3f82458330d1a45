package com.evsatro.evsatro.ui.utils;

import androidx.lifecycle.y;

/**
 * Observer wrapper that forwards a value only once after it was marked pending,
 * and skips events that are already handled.
 */
public final class PendingObserver<T extends SingleEvent<? extends Object>> implements y<T> {
    private final y<? super T> delegate;
    private boolean pending = false;

    public PendingObserver(y<? super T> wrappedObserver) {
        delegate = wrappedObserver;
    }

    public final y<? super T> getDelegate() {
        return delegate;
    }

    @Override
    public void a(T t) {
        // Delivers at most once per markPending. A null value passes, while an already handled
        // event is dropped but leaves the observer pending.
        if (pending && (t == null || !t.isHandled())) {
            pending = false;
            delegate.a(t);
        }
    }

    public final void markPending() {
        pending = true;
    }
}
