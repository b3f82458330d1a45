/*
 * Finishes a successful directory fetch started by FileBrowser.fetchDirectory. It completes the
 * subject that callers were handed and removes the path from the in-flight map, so the next fetch
 * of that path starts a new sync. It then pushes a tick on the browser's change stream.
 */
package com.evsatro.cloudikefiles.core.browser;

import io.reactivex.functions.Action;
import io.reactivex.subjects.CompletableSubject;

import kotlin.Unit;

final class FetchCompletion implements Action {
    final FileBrowser browser;
    final String dirPath;
    final CompletableSubject subject;

    @Override
    public final void run() {
        this.subject.onComplete();
        // Locks the same map that fetchDirectory locks, so this removal cannot interleave with its
        // lookup-and-insert.
        synchronized (FileBrowser.access$getInFlight$p(this.browser)) {
            FileBrowser.access$getInFlight$p(this.browser).remove(this.dirPath);
            Unit unit = Unit.INSTANCE;
        }
        // Live listings rebuild after each finished fetch, even when no record changed.
        synchronized (this.browser.getChanges()) {
            this.browser.getChanges().onNext(Unit.INSTANCE);
        }
    }

    FetchCompletion(CompletableSubject subject, FileBrowser fileBrowser, String dirPath) {
        this.subject = subject;
        this.browser = fileBrowser;
        this.dirPath = dirPath;
    }
}
