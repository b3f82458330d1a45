/*
 * A shared Kotlin function of no arguments that does nothing and returns Unit, used as the
 * completion callback for FileTaskResultSource's polling chain.
 */
package com.evsatro.cloudikefiles.core.filesystem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyAction extends Lambda implements Function0 {
    @Override
    public Object invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    public final void doNothing() {
    }

    public final static EmptyAction instance = new EmptyAction();

    EmptyAction() {
        super(0);
    }
}
