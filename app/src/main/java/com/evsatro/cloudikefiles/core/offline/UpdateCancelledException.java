package com.evsatro.cloudikefiles.core.offline;

/**
 * Thrown inside the offline updater's waits when it is cancelled.
 */
final class UpdateCancelledException extends RuntimeException {
}
