package com.evsatro.cloudikefiles.fs;

import io.reactivex.e_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.e.b.k;

/**
 * Completes once the executor terminates. The wait runs on a dedicated thread so that subscribing
 * does not block the caller.
 */
public final class ExecutorCompletable implements e_2 {
    private Thread thread;
    private final ExecutorService executor;

    public ExecutorCompletable(ExecutorService executor) {
        k.d(executor, "executor");
        this.executor = executor;
    }

    @Override
    public void a(io.reactivex.c_2 emitter) throws Exception {
        k.d(emitter, "emitter");
        this.thread = new Thread((Runnable) (new Runnable() {
            @Override
            public final void run() {
                try {
                    // This returns only after the executor has been shut down and all its tasks
                    // have finished. The timeout is effectively unbounded.
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                    emitter.A_();
                } catch (InterruptedException e) {
                    // Interruption from disposal takes the same path as normal termination.
                    emitter.A_();
                }
            }
        }));
        // The thread is assigned before this hook is registered, so an immediate disposal still
        // finds a thread to interrupt.
        emitter.a((io.reactivex.c.f) (new io.reactivex.c.f() {
            @Override
            public final void b() {
                Thread waitingThread = ExecutorCompletable.this.thread;
                k.a(waitingThread);

                waitingThread.interrupt();
            }
        }));
        Thread waitingThread = this.thread;
        k.a(waitingThread);

        waitingThread.start();
    }
}
