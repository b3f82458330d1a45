package com.evsatro.evsatro.ui.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import com.evsatro.cloudikecleaner.core.CleanerClient;
import com.evsatro.cloudikecleaner.core.CleanerService;
import com.evsatro.files.MediaStoreProvider;
import com.telkomsel.cloudmax.R;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The cleaner screen driving the cleaner service against a metadata server holding the uploads. */
@RunWith(RobolectricTestRunner.class)
public class CleanerActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MockWebServer web = new MockWebServer();
    private final List<String> uploaded = new ArrayList<>();
    private final List<String> logged = new ArrayList<>();
    private CountDownLatch release = new CountDownLatch(0);
    private MediaStoreProvider mediaStore;
    private ServiceController<CleanerService> service;
    private ActivityController<CleanerActivity> screen;

    @Before
    public void setUp() throws Exception {
        mediaStore = MediaStoreProvider.register();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                release.await();
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(
                        request.getPath().startsWith("/api/2/metadata/%2FPhotos?") && "token-1".equals(request.getHeader("Mountbit-Auth"))
                                ? "{\"content\":[" + String.join(",", uploaded) + "],\"is_last_page\":true}" : "{}");
            }
        });
        web.start();
        CleanerClient.startCleaning(ctx, web.url("/").toString(), "token-1", "test");
        CleanerClient.setStateListener((count, bytes, time) -> logged.add(count + " " + bytes));
        service = Robolectric.buildService(CleanerService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        screen.pause().stop().destroy();
        service.destroy();
        idle();
        web.shutdown();
    }

    @Test
    public void scanShowsWhatTheUploadsFreeAndCleanRemovesThem() throws Exception {
        File first = upload(photo("IMG_1.jpg", 1000));
        File second = upload(photo("IMG_2.jpg", 3000));
        File notInCloud = photo("IMG_3.jpg", 500);
        String size = Formatter.formatFileSize(ctx, 4000);
        open();
        click(R.id.cleaner_scan);
        until(() -> status().equals(size + " can be freed") && enabled(R.id.cleaner_clean));
        assertTrue(first.exists() && second.exists());
        click(R.id.cleaner_clean);
        until(() -> status().equals("2 removed, " + size + " freed") && enabled(R.id.cleaner_scan));
        assertFalse(first.exists() || second.exists());
        assertTrue(notInCloud.exists());
        assertEquals(List.of("2 4000"), logged);
    }

    @Test
    public void aRunningCleanIsShownOnReturnAndCancelStopsIt() throws Exception {
        File first = upload(photo("IMG_1.jpg", 1000));
        release = new CountDownLatch(1);
        open();
        click(R.id.cleaner_clean);
        screen.pause().stop().destroy();
        open();
        until(() -> enabled(R.id.cleaner_cancel) && !enabled(R.id.cleaner_clean));
        assertEquals(ctx.getString(R.string.cleaner__status__cleaning), status());
        click(R.id.cleaner_cancel);
        release.countDown();
        until(() -> status().equals("Stopped") && enabled(R.id.cleaner_clean));
        assertTrue(first.exists());
        assertEquals(List.of(), logged);
    }

    private void open() {
        screen = Robolectric.buildActivity(CleanerActivity.class).setup();
        until(() -> true);
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
    }

    private boolean enabled(int id) {
        return screen.get().findViewById(id).isEnabled();
    }

    private String status() {
        return ((TextView) screen.get().findViewById(R.id.cleaner_status)).getText().toString();
    }

    private File photo(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        byte[] content = new byte[size];
        new java.util.Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        mediaStore.add(file, "image/jpeg", size);
        return file;
    }

    /** Lists the photo in the cloud folder as the photo upload leaves it there. */
    private File upload(File file) throws Exception {
        String sha1 = Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
        uploaded.add("{\"bytes\":" + file.length() + ",\"checksum\":\"sha1:" + sha1 + "\",\"client_data\":{\"device_reference\":\""
                + file.getPath() + "\",\"modified\":" + file.lastModified() + "}}");
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
