/*
 * A zero-argument Kotlin function object whose invoke creates a new single-thread ExecutorService;
 * it is handed to Kotlin's lazy, so the executor is built only on first use.
 */
package com.evsatro.evsatro.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SingleThreadExecutorFactory extends Lambda<ExecutorService> implements Function0<ExecutorService> {
    public static final SingleThreadExecutorFactory instance = new SingleThreadExecutorFactory();

    @Override
    public ExecutorService invoke() {
        return createExecutor();
    }

    public final ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    SingleThreadExecutorFactory() {
        // 0 is the lambda's arity, matching Function0.
        super(0);
    }
}
