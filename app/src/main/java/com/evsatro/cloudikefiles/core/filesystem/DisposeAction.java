/*
 * Wraps a Disposable as a Cancellable; FileTaskResultSource sets it on its SingleEmitter so
 * disposing the Single stops the status polling.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;

/**
 * Class that disposes RxJava disposable when cancelled.
 */
final class DisposeAction implements Cancellable {
    final Disposable disposable;

    @Override
    public final void cancel() {
        disposable.dispose();
    }

    DisposeAction(Disposable disposable) {
        this.disposable = disposable;
    }
}
