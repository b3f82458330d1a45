/*
 * Error counterpart of FetchCompletion: it passes the failure to the subject callers hold and
 * removes the path from the in-flight map, so a later fetchDirectory for that path starts over.
 * Unlike completion, it sends no change tick.
 */
package com.evsatro.cloudikefiles.core.browser;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.CompletableSubject;

import kotlin.Unit;

final class FetchErrorHandler<T> implements Consumer<Throwable> {
    final FileBrowser browser;
    final String dirPath;
    final CompletableSubject subject;

    @Override
    public final void accept(Throwable th) {
        this.subject.onError(th);
        synchronized (FileBrowser.access$getInFlight$p(this.browser)) {
            FileBrowser.access$getInFlight$p(this.browser).remove(this.dirPath);
            Unit unit = Unit.INSTANCE;
        }
    }

    FetchErrorHandler(CompletableSubject subject, FileBrowser fileBrowser, String dirPath) {
        this.subject = subject;
        this.browser = fileBrowser;
        this.dirPath = dirPath;
    }
}
