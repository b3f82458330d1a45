package com.evsatro.cloudikefiles.core.offline;

/**
 * Thrown inside the offline inspector's waits when it is cancelled.
 */
final class CheckCancelledException extends RuntimeException {
}
