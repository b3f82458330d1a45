package com.evsatro.cloudikecontacts.core.tools;

/**
 * Thrown from inside a copy loop when the download was cancelled. Unchecked, so the IOException
 * retries of InternalDownloader let it through.
 */
public final class DownloadCancelledException extends RuntimeException {
}
