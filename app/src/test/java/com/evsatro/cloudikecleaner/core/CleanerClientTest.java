/*
 * Exercises CleanerClient and CleanerService end to end against the fixtures of CleanerTestBase: a
 * mock web server for the remote folder, a media store, and recorders for events, connection
 * changes and cleaned totals. Tests create local files, register some on the server by hash, and
 * run a scan or clean of /Camera. They then compare the recorded event lists, waiting on
 * asynchronous work with until and idle.
 */
package com.evsatro.cloudikecleaner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.evsatro.cloudikecleaner.cleaning.ApiStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/** One test per job of the cleaner, through CleanerClient as the app calls it. */
public class CleanerClientTest extends CleanerTestBase {

    @Test
    public void theStoredSessionIsWhatTheCleanerSendsUntilStopCleaningForgetsIt() throws Exception {
        scan();
        RecordedRequest request = server.web.takeRequest();
        // The remote folder /Camera travels URL-encoded as %2FCamera, with offset 0 and a limit of
        // 2000 entries.
        assertEquals("/api/2/metadata/%2FCamera?offset=0&limit=2000", request.getPath());
        assertEquals("token-1", request.getHeader("Mountbit-Auth"));
        assertEquals("cleaner-test", request.getHeader("User-Agent"));
        // Earlier service starts are cleared so that getNextStartedService returns the intent
        // stopCleaning sends.
        shadowOf((Application) ctx).clearStartedServices();
        CleanerClient.stopCleaning(ctx);
        assertEquals("com.evsatro.cloudikecleaner.core.CleanerService.STOP_ACTION",
                shadowOf((Application) ctx).getNextStartedService().getAction());
        // stopCleaning also wipes the token and base URL the cleaner stored.
        assertNull(ApiStorage.getAuthToken(ctx));
        assertNull(ApiStorage.getGlobalBaseUrl(ctx));
    }

    @Test
    public void connectionFollowsTheServiceGoingAndComingBack() {
        assertEquals(List.of("connected"), connection);
        service.destroy();
        idle();
        service = Robolectric.buildService(CleanerService.class).create();
        idle();
        // Destroying the service reports disconnected, and a newly created one reports connected
        // again.
        assertEquals(List.of("connected", "disconnected", "connected"), connection);
    }

    @Test
    public void scanReportsTheBytesOfLocalMediaAlreadyInTheRemoteFolder() throws Exception {
        File photo = image("IMG_1.jpg", 1000);
        File video = media("VID_2.mp4", 3000, "video/mp4");
        File notBackedUp = image("IMG_3.jpg", 500);
        server.add(photo, sha1(photo));
        server.add(video, sha1(video));
        scan();
        // 4000 is 1000 for the photo plus 3000 for the video. IMG_3, absent from the server, adds
        // nothing, and the scan deletes no file.
        assertEquals(List.of("started", "deleted 0", "deleted 4000", "finished", "taskFinished"), events.log);
        assertTrue(photo.exists() && video.exists() && notBackedUp.exists());
    }

    @Test
    public void cleanDeletesBackedUpMediaWithTheirRowsAndTellsTheStateListener() throws Exception {
        File photo = image("IMG_1.jpg", 1000);
        File video = media("VID_2.mp4", 3000, "video/mp4");
        File notBackedUp = image("IMG_3.jpg", 500);
        server.add(photo, sha1(photo));
        // The video is registered by md5 rather than sha1, so a match by md5 also counts as backed
        // up.
        server.add(video, md5(video, false));
        client.cleanDirectory("/Camera", events);
        until(events::ended);
        // Each progress event gives the file name, its index of 2 and the running byte total:
        // 1000, then 1000 + 3000 = 4000.
        assertEquals(List.of("started", "progress IMG_1.jpg 1/2 1000", "progress VID_2.mp4 2/2 4000",
                "deleted 4000", "finished", "taskFinished"), events.log);
        assertFalse(photo.exists() || video.exists());
        assertFalse(mediaStore.has(mediaIds.get(photo)) || mediaStore.has(mediaIds.get(video)));
        assertTrue(notBackedUp.exists() && mediaStore.has(mediaIds.get(notBackedUp)));
        assertEquals(List.of("2 files 4000 bytes"), cleaned);
    }

    @Test
    public void cancelStopsTheRunningCleanBeforeAnythingIsDeleted() throws Exception {
        File photo = image("IMG_1.jpg", 1000);
        server.add(photo, sha1(photo));
        // The latch holds back the server's answer, so the cancel lands while the clean waits on
        // its first request.
        server.release = new CountDownLatch(1);
        client.cleanDirectory("/Camera", events);
        until(() -> server.arrived.getCount() == 0);
        client.cancelCleaning();
        idle();
        server.release.countDown();
        until(events::ended);
        // Only started and stopped appear: no progress or deleted event follows the cancel.
        assertEquals(List.of("started", "stopped"), events.log);
        assertTrue(photo.exists() && mediaStore.has(mediaIds.get(photo)));
        assertEquals(List.of(), cleaned);
    }

    @Test
    public void currentTaskIsNoneOrTheRunningScan() {
        assertEquals(-1, currentTask());
        server.release = new CountDownLatch(1);
        client.cleanDirectoryForTask("/Camera", events);
        until(() -> server.arrived.getCount() == 0);
        // 10002 is what requestCurrentTask reports while the clean started by
        // cleanDirectoryForTask is held at the server; it reports -1 before and after.
        assertEquals(10002, currentTask());
        server.release.countDown();
        until(() -> currentTask() == -1);
    }

    private int currentTask() {
        List<Integer> answer = new ArrayList<>();
        // requestCurrentTask answers through a callback, so the helper waits until the first
        // answer arrives.
        client.requestCurrentTask(answer::add);
        until(() -> !answer.isEmpty());
        return answer.get(0);
    }

    @Test
    public void storageIsLowWithLessThanATenthFree() {
        File storage = Environment.getExternalStorageDirectory();
        // 100 blocks with 9 free and 9 available is 9 percent, below a tenth. 10 of 100 is exactly
        // a tenth and does not count as low.
        ShadowStatFs.registerStats(storage, 100, 9, 9);
        assertTrue(CleanerClient.isLowStorage());
        ShadowStatFs.registerStats(storage, 100, 10, 10);
        assertFalse(CleanerClient.isLowStorage());
    }
}
