package com.evsatro.evsatro.ui.files.fragments.preview;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import kotlin.e.b.k;

/**
 * Drops every field named "operation", in any class, from serialized output. Whole classes are
 * never skipped.
 */
final class OperationExclusionStrategy implements ExclusionStrategy {

    public OperationExclusionStrategy() {
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        k.d(f, "f");
        return k.a((Object) f.getName(), (Object) "operation");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        k.d(clazz, "clazz");
        return false;
    }
}
