/*
 * Immutable box around a value that may be null, with value-based equality, hash and string form.
 * Two boxes are equal when both hold null or their values are equal, and a box holding null hashes
 * to 0.
 */
package com.evsatro.cloudikephotos.network2;

import kotlin.jvm.internal.Intrinsics;

public final class Optional<M> {
    private final M value;

    public final M getValue() {
        return this.value;
    }

    public Optional(M m) {
        this.value = m;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Optional) {
                Optional optional = (Optional) obj;
                if (Intrinsics.areEqual(this.value, optional.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        M m = this.value;
        return m != null ? m.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Optional(value=" + this.value + ")";
    }
}
