/*
 * Exposes the termination of an ExecutorService as an RxJava Completable. Each subscribe starts a
 * new thread that blocks in awaitTermination and then completes the emitter. Disposing the
 * subscription interrupts that thread. The wait ends only after the executor has been shut down
 * and its tasks have finished, or on interruption.
 */
package com.evsatro.cloudikephotos.network2;

import com.evsatro.logging.Logger2;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.functions.Cancellable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class ExecutorWaiter implements CompletableOnSubscribe {
    public static final Companion Companion = new Companion();
    private Thread thread;
    private final ExecutorService executor;

    @Override
    public void subscribe(final CompletableEmitter emitter) throws Exception {
        this.thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The timeout is unbounded in practice, so completion depends on the executor
                    // being shut down elsewhere; the boolean result is ignored.
                    ExecutorWaiter.this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                    emitter.onComplete();
                } catch (InterruptedException e) {
                    Logger2.getLogger()
                            .error("PhWaitExecutorOnSubs", "Interrupted during waiting for executor termination");
                    // Interruption, whether from cancel or from elsewhere, still completes the
                    // stream; after disposal the emitter drops this signal.
                    emitter.onComplete();
                }
            }
        });
        // The thread field is assigned before the cancellable is set, so the not-null check inside
        // cancel holds.
        emitter.setCancellable(new Cancellable() {
            @Override
            public final void cancel() {
                Thread thread = ExecutorWaiter.this.thread;
                Intrinsics.checkNotNull(thread);
                thread.interrupt();
            }
        });
        Thread thread = this.thread;
        Intrinsics.checkNotNull(thread);
        thread.start();
    }

    public ExecutorWaiter(ExecutorService executorService) {
        this.executor = executorService;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
