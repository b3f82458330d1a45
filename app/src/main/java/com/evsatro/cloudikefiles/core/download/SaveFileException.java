package com.evsatro.cloudikefiles.core.download;

/**
 * The downloaded bytes could not be written to the local file; not an IOException, so the
 * network retry loops don't catch it.
 */
final class SaveFileException extends Exception {
}
