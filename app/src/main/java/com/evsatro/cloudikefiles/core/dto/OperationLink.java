package com.evsatro.cloudikefiles.core.dto;

import kotlin.e.b.k;

/**
 * Link request for a single path. Equality and hash depend on path alone, so done and error never
 * change set or map membership.
 */
public final class OperationLink extends Operation {
    private final String path;

    public String getPath() {
        return this.path;
    }

    public OperationLink(String path) {
        super(null);
        k.d(path, "path");
        this.path = path;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OperationLink) {
                if (k.a(getPath(), ((OperationLink) obj).getPath())) {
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
        return "OperationLink(path=" + getPath() + ")";
    }
}
