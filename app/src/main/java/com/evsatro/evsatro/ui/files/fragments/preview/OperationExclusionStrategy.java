/*
 * Gson exclusion rule that drops every field named operation, whatever class declares it, and
 * never skips a whole class.
 */
package com.evsatro.evsatro.ui.files.fragments.preview;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import kotlin.jvm.internal.Intrinsics;

final class OperationExclusionStrategy implements ExclusionStrategy {

    public OperationExclusionStrategy() {
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        Intrinsics.checkNotNullParameter(f, "f");
        // Only an exact, case-sensitive name match counts.
        return Intrinsics.areEqual((Object) f.getName(), (Object) "operation");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        return false;
    }
}
