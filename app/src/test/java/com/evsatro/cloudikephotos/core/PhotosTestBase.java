package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import cloudstub.CloudServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * PhotoManager as the app runs it: initialized once per process (App.onCreate), then prepared for
 * the signed-in user (PhotosHelper.initPhotosBackend), logged out again after each test. The cloud
 * is the server stand-in; what another device of the user does is sent to it over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhotosTestBase {
    private static final AtomicLong PHONES = new AtomicLong(6281100000000L);

    /** One cloud for the process: the app keeps the base URL it was first prepared with. */
    protected static CloudServer server;
    protected CloudServer.Account account;
    protected String token;
    protected final OkHttpClient http = new OkHttpClient();
    protected static final UploadConfig AUTO_UPLOAD = new UploadConfig(true, false, false, 0.15f, true, false, 5);
    protected ConnectivityManager connectivity;
    protected GalleryProvider gallery;
    protected File camera;

    @Before
    public void startSession() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (!PhotoManager.isInitialized()) {
            // The device is charged: the battery state is a sticky broadcast on a device.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
            WorkManager.initialize(app, new Configuration.Builder().build());
            PhotoManager.initialize(app, PhotoManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", true);
        }
        // The photos core watches the network from its start for the life of the process, as on a device;
        // Robolectric drops that registration after each test, so this test's device gets it again.
        connectivity = app.getSystemService(ConnectivityManager.class);
        connectivity.registerDefaultNetworkCallback(networkCallback());
        network(NetworkCapabilities.TRANSPORT_WIFI, true, false);
        // Settings are process-wide too: each session starts from the defaults.
        PhotoManager.getUploadManager().setConfig(UploadConfig.Companion.getDefault());
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
        gallery = GalleryProvider.register();
        camera = new File(Files.createTempDirectory("DCIM").toFile(), "Camera");
        camera.mkdirs();
        if (server == null) server = CloudServer.shared();
        account = server.account("+" + PHONES.incrementAndGet());
        token = server.issueToken(account);
        PhotoManager.prepare(server.baseUrl(), token, String.valueOf(account.id), "photos-test", "");
    }

    @After
    public void endSession() throws IOException {
        network(NetworkCapabilities.TRANSPORT_WIFI, true, false);
        PhotoManager.getUploadManager().setConfig(UploadConfig.Companion.getDefault());
        PhotoManager.logout().blockingAwait();
        idle();
    }

    private static ConnectivityManager.NetworkCallback networkCallback() {
        try {
            Field callback = NetworkMonitor.class.getDeclaredField("networkCallback");
            callback.setAccessible(true);
            return (ConnectivityManager.NetworkCallback) callback.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's network: Wi-Fi or mobile data, reaching the internet or not, at home or roaming. */
    protected void network(int transport, boolean internet, boolean roaming) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (!roaming) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        if (transport == NetworkCapabilities.TRANSPORT_WIFI) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
        idle();
    }

    protected File photo(String name, String content, long takenAt) throws Exception {
        File file = new File(camera, name);
        Files.write(file.toPath(), content.getBytes());
        gallery.add(file, "image/jpeg", takenAt, 4000, 3000);
        return file;
    }

    protected int cloudItemCount() {
        try {
            return cloud("GET", "api/2/users/" + me() + "/photos/items/", null).getAsJsonObject("_embedded").getAsJsonArray("items").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static List<UploadStatus.Reason> reasons() {
        return PhotoManager.getUploadManager().observeStatus().blockingFirst().getReasons();
    }

    /** The photos screen reads the user's plan and the timelines; the user picks the camera folder for auto-upload. */
    protected void chooseCameraFolder() {
        readUserInfo();
        PhotoManager.getTimeline().syncLocalTimeline().blockingAwait();
        PhotoManager.getTimeline().syncCloudTimeline(false).blockingAwait();
        BucketItem camera = PhotoManager.getTimeline().getBuckets().blockingFirst().get(0);
        PhotoManager.getTimeline().setBucketEnabled(camera.getBucketId(), true).blockingAwait();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    protected static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A call to the cloud as another device of the user makes it; answers the JSON body. */
    protected JsonObject cloud(String method, String path, String json) throws IOException {
        return cloudAs(token, method, path, json);
    }

    protected JsonObject cloudAs(String token, String method, String path, String json) throws IOException {
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(server.baseUrl() + path).header("Mountbit-Auth", token).method(method, body).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            assertTrue(method + " " + path + ": " + response.code() + " " + text, response.isSuccessful());
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    /** A photo uploaded by another device of the user into a profile (the user's id or a family id); answers its item id. */
    protected String uploadPhoto(String profileId, String name, byte[] content, long takenAt) throws IOException {
        String params = "{\"file_name\":\"" + name + "\",\"size\":" + content.length + ",\"meta_data\":{\"client_data\":{\"created\":" + takenAt + ",\"modified\":" + takenAt + "}}}";
        String header = "b64:" + Base64.getUrlEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8));
        Request request = new Request.Builder()
                .url(server.baseUrl() + "api/2/users/" + profileId + "/photos/upload/" + UUID.randomUUID())
                .header("Mountbit-Auth", token).header("Upload-Params", header)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), content)).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            assertTrue(text, response.isSuccessful());
            return JsonParser.parseString(text).getAsJsonObject().get("id").getAsString();
        }
    }

    /** The photos of the timeline after a full sync with the cloud, headers left out. */
    protected static List<PhotoItem> cloudPhotos() {
        PhotoManager.getTimeline().syncCloudTimeline(true).blockingAwait();
        List<PhotoItem> photos = new ArrayList<>();
        for (PhotoItem item : PhotoManager.getTimeline().getCloudPhotos().blockingFirst().snapshot()) {
            if (item != null && !item.isHeader()) photos.add(item);
        }
        return photos;
    }

    /** The user's plan as the app reads it on opening; refreshes closer than 5 s apart are skipped. */
    protected void readUserInfo() {
        until(() -> {
            PhotoManager.getUserManager().refreshUserInfo();
            return PhotoManager.getUserManager().getUserItem().getId() == account.id;
        });
    }

    protected String me() {
        return String.valueOf(account.id);
    }

    protected static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
