/*
 * Checks the rules MediaCleaner and CleanerClient follow, using the local MetadataServer. The
 * tests cover which backed-up entries count as freeable and how metadata pages and deferred polls
 * are requested. They also cover how refused, failing or unreachable servers reach the client's
 * listeners as error entries. Each test builds camera files and server entries through the base
 * class helpers, then reads a byte total, the recorded requests or events.log.
 */
package com.evsatro.cloudikecleaner.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

/** The rules the cleaner's jobs rest on: what matches, how pages come, how failures are told. */
public class CleanerRulesTest extends CleanerTestBase {

    /** Bytes MediaCleaner finds freeable in the remote folder. */
    private long freeable() throws Throwable {
        // -1 stays when onScanComplete never runs, so a scan that reports nothing fails the
        // assertion instead of passing as zero; the one-element array lets the anonymous callback
        // write the result.
        long[] bytes = {-1};
        new MediaCleaner(ctx).findCleanable("/Camera", new MediaCleaner.ScanCallback() {
            public void onStart() { }
            public void onScanComplete(long freeSpaceAfterClean) { bytes[0] = freeSpaceAfterClean; }
            public boolean isCancelled() { return false; }
        }, () -> false);
        return bytes[0];
    }

    // --- matching ---

    @Test
    public void aFileIsFreeableOnlyWithTheSameSizeTimeAndChecksum() throws Throwable {
        File bySha1 = image("A.jpg", 1000);
        File byMd5 = image("B.jpg", 2000);
        File otherSize = image("C.jpg", 4000);
        File otherTime = image("D.jpg", 8000);
        File otherSum = image("E.jpg", 16000);
        File byHexMd5 = media("F.mp4", 32000, "video/mp4");
        server.add(bySha1, sha1(bySha1));
        server.add(byMd5, md5(byMd5, false));
        server.add(otherSize, sha1(otherSize), otherSize.length() + 1, otherSize.lastModified());
        server.add(otherTime, sha1(otherTime), otherTime.length(), otherTime.lastModified() + 1000);
        server.add(otherSum, sha1(bySha1));
        server.add(byHexMd5, md5(byHexMd5, true));
        // Only A (1000, SHA-1) and B (2000, raw MD5) match: C differs in size, D in time by 1000
        // ms, E carries A's checksum, and F's hex-form MD5 does not match under the default
        // options.
        assertEquals(3000, freeable());
        CleanerClient.DigestOptions hex = new CleanerClient.DigestOptions();
        hex.type = CleanerClient.DigestOptions.DigestType.HEX_DIGEST;
        CleanerClient.setOptions(hex);
        // Under HEX_DIGEST F's 32000 joins while B still matches: 1000 + 2000 + 32000 = 35000.
        assertEquals(35000, freeable());
    }

    // --- paging ---

    @Test
    public void pagesAreFetchedUntilTheLastAndDeferredOnesArePolled() throws Throwable {
        File first = image("A.jpg", 1000);
        File second = image("B.jpg", 2000);
        server.add(first, sha1(first));
        server.add(second, sha1(second));
        server.pageSize = 1;
        server.deferred = true;
        // With one entry per page and every page deferred, each metadata request is answered by
        // 202 and then polled once.
        assertEquals(3000, freeable());
        assertEquals("/api/2/metadata/%2FCamera?offset=0&limit=2000", server.web.takeRequest().getPath());
        assertEquals("/poll/0/2000", server.web.takeRequest().getPath());
        // The next offset is 1, the count of entries already received, not the requested limit of
        // 2000.
        assertEquals("/api/2/metadata/%2FCamera?offset=1&limit=2000", server.web.takeRequest().getPath());
        assertEquals("/poll/1/2000", server.web.takeRequest().getPath());
        assertEquals(4, server.web.getRequestCount());
    }

    // --- failures as the client hears them ---

    @Test
    public void aRefusedTokenIsAnErrorSinceNoLoginIsStored() throws Exception {
        CleanerClient.startCleaning(ctx, server.baseUrl(), "expired", null);
        scan();
        // The 401 becomes one error with code -1 and empty message and body, and no second request
        // follows.
        assertEquals(List.of("error -1  "), events.log);
        assertEquals(1, server.web.getRequestCount());
        // The User-Agent set in setUp is still sent, although null was passed here.
        assertEquals("cleaner-test", server.web.takeRequest().getHeader("User-Agent"));
    }

    @Test
    public void aServerErrorComesWithItsCodeMessageAndBody() {
        server.failure = new MockResponse().setStatus("HTTP/1.1 500 Busy").setBody("try later");
        scan();
        // The status line splits into code 500 and message Busy, and the body arrives as sent.
        assertEquals(List.of("error 500 Busy try later"), events.log);
    }

    @Test
    public void aFailedPollOfADeferredPageComesWithItsOwnCodeMessageAndBody() {
        // The metadata request itself gets 202; only the poll that follows returns the failure.
        server.deferred = true;
        server.failure = new MockResponse().setStatus("HTTP/1.1 500 Busy").setBody("try later");
        scan();
        assertEquals(List.of("error 500 Busy try later"), events.log);
    }

    @Test
    public void aNetworkFailureIsAnErrorNotAStop() throws IOException {
        // With the server shut down the connection fails, which the client reports as error -1,
        // not as stopped.
        server.web.shutdown();
        scan();
        assertEquals(List.of("error -1  "), events.log);
    }
}
