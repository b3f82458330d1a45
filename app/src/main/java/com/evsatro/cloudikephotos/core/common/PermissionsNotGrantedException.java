package com.evsatro.cloudikephotos.core.common;

import java.util.List;

/** Thrown when a job needs Android permissions that the user has not granted. */
public final class PermissionsNotGrantedException extends RuntimeException {
    public PermissionsNotGrantedException(List<String> permissions) {
        super("Permissions not granted: " + permissions);
    }
}
