package com.evsatro.evsatro.ui.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import com.evsatro.cloudikelogbook.events.DurationEvent;
import com.evsatro.cloudikelogbook.events.LogbookEvent;
import com.evsatro.cloudikelogbook.manager.LogbookManager;
import com.evsatro.evsatro.work.ConnectionManager;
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

import cloudstub.CloudServer;

import io.reactivex.observers.TestObserver;
import io.realm.Realm;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The cleaner screen driving the cleaner service against the server stand-in holding the uploads,
 * signed in as the app signs in (which stores the cleaner's session); App logs each cleaning.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanerActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private CloudServer.Account account;
    private String token;
    private HeldMediaStore mediaStore;
    private ServiceController<CleanerService> service;
    private ActivityController<CleanerActivity> screen;

    @Before
    public void setUp() throws Exception {
        mediaStore = Robolectric.buildContentProvider(HeldMediaStore.class).create("media").get();
        server = new CloudServer().start(0);
        account = server.account("+6281234567890");
        token = server.issueToken(account);
        System.setProperty("cloud.base_url", server.baseUrl());
        ConnectionManager.initConnection(token);
        try (Realm realm = LogbookManager.getSharedInstance().getRealmInstance()) {
            realm.executeTransaction(Realm::deleteAll);
        }
        service = Robolectric.buildService(CleanerService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        mediaStore.release.countDown();
        screen.pause().stop().destroy();
        service.destroy();
        idle();
        server.shutdown();
        System.clearProperty("cloud.base_url");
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
        assertEquals(List.of("2 4000"), cleanings());
    }

    @Test
    public void aRunningCleanIsShownOnReturnAndCancelStopsIt() throws Exception {
        File first = upload(photo("IMG_1.jpg", 1000));
        mediaStore.release = new CountDownLatch(1);
        open();
        click(R.id.cleaner_clean);
        screen.pause().stop().destroy();
        open();
        until(() -> enabled(R.id.cleaner_cancel) && !enabled(R.id.cleaner_clean));
        assertEquals(ctx.getString(R.string.cleaner__status__cleaning), status());
        click(R.id.cleaner_cancel);
        mediaStore.release.countDown();
        until(() -> status().equals("Stopped") && enabled(R.id.cleaner_clean));
        assertTrue(first.exists());
        assertEquals(List.of(), cleanings());
    }

    /** The cleanings the logbook shows, as count and bytes. */
    private List<String> cleanings() {
        TestObserver<List<LogbookEvent>> timeline = LogbookManager.getSharedInstance().getEventList().test();
        idle();
        List<String> found = new ArrayList<>();
        for (LogbookEvent event : timeline.values().get(timeline.valueCount() - 1)) {
            if (event instanceof DurationEvent) found.add(((DurationEvent) event).getCount() + " " + ((DurationEvent) event).getDuration());
        }
        timeline.dispose();
        return found;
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

    /** Uploads the photo as the photos upload does: one PUT to the upload link with its parameters. */
    private File upload(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String sha1 = Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
        String params = "{\"file_name\":\"" + file.getName() + "\",\"size\":" + bytes.length + ",\"checksum\":\"sha1:" + sha1
                + "\",\"meta_data\":{\"client_data\":{\"device_reference\":\"" + file.getPath() + "\",\"created\":"
                + file.lastModified() + ",\"modified\":" + file.lastModified() + "}}}";
        Request put = new Request.Builder().url(server.baseUrl() + "api/2/users/" + account.id + "/photos/upload/" + file.getName())
                .header("Mountbit-Auth", token).header("Upload-Params", "b64:" + Base64.getUrlEncoder().encodeToString(params.getBytes()))
                .put(RequestBody.create(MediaType.parse("image/jpeg"), bytes)).build();
        try (Response response = new OkHttpClient().newCall(put).execute()) {
            assertEquals(201, response.code());
        }
        return file;
    }

    /** The device's media, holding each query of the cleaner until released. */
    public static class HeldMediaStore extends MediaStoreProvider {
        CountDownLatch release = new CountDownLatch(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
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
