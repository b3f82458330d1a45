package com.evsatro.cloudikefiles.core.upload;

/**
 * Thrown inside the uploader when the current file or the whole run is cancelled.
 */
final class UploadCancelledException extends RuntimeException {
}
