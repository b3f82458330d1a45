/*
 * Supplies the adapter's pending-row set, created on first use. Being a LinkedHashSet, it keeps
 * insertion order, so pending requests go out in the order the rows were first marked.
 */
package com.evsatro.evsatro.ui.settings.autoupload;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SelectedSetFactory extends Lambda implements Function0 {
    public static final SelectedSetFactory INSTANCE = new SelectedSetFactory();

    SelectedSetFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createSet();
    }

    public final Set<BucketListAdapter.SelectableBucket> createSet() {
        return new LinkedHashSet<>();
    }
}
