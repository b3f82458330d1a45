/*
 * Robolectric fixture shared by the cleaner tests. setUp registers a MediaStore provider, starts a
 * MetadataServer that accepts token-1, and resets the static options and listener. It then starts
 * CleanerService and connects a CleanerClient, running the main looper until the connection
 * callback fires. Tests write camera files with media or image, list them on the server with sha1
 * or md5 checksums, then run scan and read what Events logged. tearDown frees held requests,
 * disconnects, destroys the service and stops the server.
 */
package com.evsatro.cloudikecleaner.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.evsatro.files.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cleaner as the app wires it: session stored by startCleaning, CleanerService hosted and
 * started, a CleanerClient connected to it, local media in MediaStore and a metadata server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CleanerTestBase {
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<String> connection = new ArrayList<>();
    /**
     * Filled by the state listener with entries such as "2 files 3000 bytes".
     */
    final List<String> cleaned = new ArrayList<>();
    final Events events = new Events();
    /**
     * A new file's index is the map's size at that moment, which sets both its modified time and
     * the value passed to MediaStoreProvider.add.
     */
    final Map<File, Long> mediaIds = new HashMap<>();
    MediaStoreProvider mediaStore;
    MetadataServer server;
    ServiceController<CleanerService> service;
    CleanerClient client;

    @Before
    public void setUp() throws IOException {
        mediaStore = MediaStoreProvider.register();
        server = new MetadataServer("token-1");
        CleanerClient.startCleaning(ctx, server.baseUrl(), "token-1", "cleaner-test");
        // Options and the state listener are static, so each test starts from default
        // DigestOptions even after another test switched to HEX_DIGEST.
        CleanerClient.setOptions(new CleanerClient.DigestOptions());
        CleanerClient.setStateListener((count, bytes, time) -> cleaned.add(count + " files " + bytes + " bytes"));
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(CleanerService.class).create().startCommand(0, 1);
        client = new CleanerClient("-test");
        client.connect(ctx, new CleanerClient.ConnectionListener() {
            public void onConnected() { connection.add("connected"); }
            public void onDisconnected() { connection.add("disconnected"); }
        });
        // The connection callback arrives through the main looper, so setUp runs it until
        // "connected" is recorded.
        until(() -> connection.contains("connected"));
    }

    @After
    public void tearDown() throws IOException {
        // release is a zero-count latch unless a test replaced it; counting down frees any request
        // waiting in dispatch before the server shuts down.
        server.release.countDown();
        client.disconnect(ctx);
        service.destroy();
        // Runs the disconnect and destroy messages queued on the main looper before the server
        // goes away.
        idle();
        server.web.shutdown();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper (where the client and the service get their messages) until done. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        // Each pass runs queued main looper work, then sleeps 5 ms so background threads such as
        // HTTP calls can progress; after 30 seconds the assertion fails the test.
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void scan() {
        // events serves as both listeners, and the wait ends on finished, stopped or any error
        // entry.
        client.cleanDirectoryForTask("/Camera", events);
        until(events::ended);
    }

    /** A camera file of this size (its own content, a minute newer than the last) known to MediaStore. */
    File media(String name, int size, String mime) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        byte[] content = new byte[size];
        // Seeding with the size makes the bytes depend only on it, so files of equal size get
        // equal content.
        new Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        // Times rise a minute per file: the third file (index 2) gets 1_700_000_000_000 + 120_000.
        file.setLastModified(1_700_000_000_000L + mediaIds.size() * 60_000L);
        mediaIds.put(file, mediaStore.add(file, mime, mediaIds.size()));
        return file;
    }

    File image(String name, int size) throws IOException {
        return media(name, size, "image/jpeg");
    }

    static String sha1(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
        // The URL-safe Base64 encoder keeps padding, so a 20-byte SHA-1 becomes 28 characters
        // ending in one '='.
        return "sha1:" + Base64.getUrlEncoder().encodeToString(digest);
    }

    /** MD5 of the chunks' MD5s (as hex text in hex form) + "-" + chunks; these files are one 5 MiB chunk. */
    static String md5(File file, boolean hex) throws Exception {
        byte[] chunk = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // The outer MD5 is taken over the 16 raw bytes of the chunk digest, or over its
        // 32-character hex text when hex is set; the "-1" suffix is the chunk count.
        byte[] whole = MessageDigest.getInstance("MD5").digest(hex ? toHex(chunk).getBytes() : chunk);
        return toHex(whole) + "-1";
    }

    /**
     * Signum 1 reads the bytes as unsigned, and %032x restores leading zeros that BigInteger
     * drops, so a 16-byte digest prints as 32 hex digits.
     */
    private static String toHex(byte[] digest) { return String.format("%032x", new BigInteger(1, digest)); }

    /** What the client's listeners heard, in order. */
    static class Events implements CleanerClient.CleaningListener, CleanerClient.TaskListener {
        final List<String> log = new ArrayList<>();

        boolean ended() {
            // Error entries are matched by prefix because each one also carries the code, message
            // and body.
            return log.contains("finished") || log.contains("stopped") || log.stream().anyMatch(e -> e.startsWith("error"));
        }

        public void onStarted() { log.add("started"); }
        public void onProgress(String path, int deleted, int total, long savedCapacity) {
            // Only the file name is logged, e.g. "progress A.jpg 1/2 1000".
            log.add("progress " + new File(path).getName() + " " + deleted + "/" + total + " " + savedCapacity);
        }
        public void onDeleted(long capacity) { log.add("deleted " + capacity); }
        public void onFinished() { log.add("finished"); }
        public void onStopped() { log.add("stopped"); }
        public void onTaskFinished() { log.add("taskFinished"); }
        public void onError(int error, String message, String body) {
            log.add("error " + error + " " + message + " " + body);
        }
    }
}
