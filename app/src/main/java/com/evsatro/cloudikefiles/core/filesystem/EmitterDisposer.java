/*
 * Set as the Single emitter's cancellable in TaskResultSource, so disposing the Single also
 * disposes the status-polling subscription and stops its timer.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;

final class EmitterDisposer implements Cancellable {
    final Disposable $disposable;

    @Override
    public final void cancel() {
        this.$disposable.dispose();
    }

    EmitterDisposer(Disposable disposable) {
        this.$disposable = disposable;
    }
}
