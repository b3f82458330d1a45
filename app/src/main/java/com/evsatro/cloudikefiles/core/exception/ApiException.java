package com.evsatro.cloudikefiles.core.exception;

import java.io.IOException;

/**
 * An answer of the files service that the client can't use (a failed task, an unexpected code).
 * An IOException, so the upload's retries apply to it.
 */
public class ApiException extends IOException {
    public ApiException(String message) {
        super(message);
    }
}
