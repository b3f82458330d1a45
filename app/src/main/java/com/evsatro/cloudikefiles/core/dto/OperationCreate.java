package com.evsatro.cloudikefiles.core.dto;

import kotlin.e.b.k;

/**
 * Create request for a single path. Equality and hash depend on path alone, so done and error
 * never change set or map membership.
 */
public final class OperationCreate extends Operation {
    private final String path;

    public String getPath() {
        return this.path;
    }

    public OperationCreate(String path) {
        super(null);
        k.d(path, "path");
        this.path = path;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationCreate) {
                if (k.a(getPath(), ((OperationCreate) obj).getPath())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String path = getPath();
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return "OperationCreate(path=" + getPath() + ")";
    }
}
