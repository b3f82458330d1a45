package com.evsatro.cloudikefiles.core.download;

/**
 * Thrown inside the downloader when the current file or the whole run is cancelled; not an
 * IOException, so the retry loops don't catch it.
 */
final class DownloadCancelledException extends Exception {
}
