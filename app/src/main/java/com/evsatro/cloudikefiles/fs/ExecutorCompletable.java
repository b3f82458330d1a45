/*
 * Turns the termination of an ExecutorService into an RxJava Completable source. Each subscription
 * starts a new thread that blocks until the executor has terminated and then completes the
 * emitter. Disposing the subscription interrupts that thread.
 */
package com.evsatro.cloudikefiles.fs;

import io.reactivex.CompletableOnSubscribe;

import io.reactivex.functions.Cancellable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class ExecutorCompletable implements CompletableOnSubscribe {
    private Thread thread;
    private final ExecutorService executor;

    public ExecutorCompletable(ExecutorService executor) {
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.executor = executor;
    }

    @Override
    public void subscribe(io.reactivex.CompletableEmitter emitter) throws Exception {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // awaitTermination returns only after the executor has been shut down and its tasks have
        // finished, or after the timeout. Its boolean result is ignored, so the emitter completes
        // either way.
        final Thread subscriptionThread = new Thread((Runnable) (new Runnable() {
            @Override
            public final void run() {
                try {
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                    emitter.onComplete();
                } catch (InterruptedException e) {
                    emitter.onComplete();
                }
            }
        }));
        this.thread = subscriptionThread;
        emitter.setCancellable((Cancellable) (new Cancellable() {
            @Override
            public final void cancel() {
                Thread waitingThread = subscriptionThread;
                Intrinsics.checkNotNull(waitingThread);

                waitingThread.interrupt();
            }
        }));
        Thread waitingThread = subscriptionThread;
        Intrinsics.checkNotNull(waitingThread);

        // The cancellable is set before the thread starts, so a dispose that arrives right after
        // subscribe can already interrupt it.
        waitingThread.start();
    }
}
