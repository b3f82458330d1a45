/*
 * Shared Robolectric base for the photos screen tests. @Before builds a signed-in device: a fixed
 * ANDROID_ID, Wi-Fi, a charged battery, storage permissions, a registered gallery with a camera
 * folder, and a fresh account on the cloud server whose token goes into prefs. @After closes the
 * socket, logs out and ends the photos helper's subscriptions, so no work carries into the next
 * test. Between the two, the helpers open screens, find fragments and rows, tap actions and poll
 * with waitFor. They also talk to the server directly with the mutable token, to upload photos or
 * read and change state.
 */
package com.evsatro.evsatro.ui.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.evsatro.cloudikephotos.core.GalleryProvider;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.evsatro.App;
import com.evsatro.evsatro.StartJobsTest;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.photos.preview.FullScreenPhotoAdapter;
import com.evsatro.evsatro.ui.photos.preview.PhotoPreviewFragment;
import com.evsatro.evsatro.ui.photos.timeline.TimelinePagedFragment;
import com.evsatro.evsatro.websocket.WebSocketManager;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telkomsel.cloudmax.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import io.reactivex.disposables.Disposable;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The photos screens as the user drives them: a signed-in device (Wi-Fi, charged, a media store
 * with a camera folder), the dashboard, and the cloud server stand-in with what other devices of
 * the user put there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhotosScreensBase {
    /**
     * Millisecond timestamps passed as the photos' taken time.
     */
    static final long SEPTEMBER_2020 = 1_600_000_000_000L;
    static final long OCTOBER_2020 = 1_603_000_000_000L;
    /**
     * Incremented for each new account, so every account gets its own phone number within the run.
     */
    static final AtomicLong PHONES = new AtomicLong(6281200000000L);

    static CloudServer server;
    CloudServer.Account account;
    /**
     * Sent as the auth header by cloud and uploadPhoto; tests reassign it to act as another
     * account.
     */
    String token;
    GalleryProvider gallery;
    File camera;
    /**
     * Null at the start of each test until openPhotos or the test builds the activity.
     */
    DashboardActivity dashboard;
    final OkHttpClient http = new OkHttpClient();

    @Before
    public void signedInDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // WorkManager is initialized only when no instance exists yet, because initializing it
        // twice throws.
        if (WorkManagerImpl.getInstance() == null) WorkManager.initialize(app, new Configuration.Builder().build());
        // At home on Wi-Fi, charged
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network gets Wi-Fi transport with internet, validated, not-roaming and
        // not-metered capabilities.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
            shadowOf(wifi).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // A sticky broadcast, so anything reading ACTION_BATTERY_CHANGED later sees 80 of 100,
        // plugged into AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_MEDIA_LOCATION");
        gallery = GalleryProvider.register();
        // Photos are written into a Camera folder under a new temp DCIM directory.
        camera = new File(Files.createTempDirectory("DCIM").toFile(), "Camera");
        camera.mkdirs();

        server = StartJobsTest.server();
        account = server.account("+" + PHONES.incrementAndGet());
        token = server.issueToken(account);
        PreferencesStore prefs = ConnectionManager.getPrefs();
        prefs.setAuthToken(token);
        prefs.setProfileUserId(account.id);
        // Cleared so no family id carries over from another test.
        prefs.setProfileFamilyUserId(null);
        prefs.setAutoUploadTime(1L);
        // Clears the helper's state before each test.
        PhotosHelper.instance.reset();
        // A new device: no photos tab remembered by an earlier test's app (the roots keep their prefs file in a static)
        BaseRootFragment.preferences = null;
        App.clearCaches();
    }

    @After
    public void logout() throws Exception {
        // The socket is closed first, then logout completes, then the looper is idled so
        // main-thread work queued by logout runs.
        WebSocketManager.instance.disconnect();
        PhotoManager.logout().blockingAwait();
        idle();
        // Each test is a new process for the app (a new App, a new photos database): the helper's
        // process-wide family subscription ends with the old one.
        Field family = PhotosHelper.class.getDeclaredField("familyProfileSubscription");
        family.setAccessible(true);
        ((Disposable) family.get(null)).dispose();
        // The helper's other subscriptions are cleared through its setters.
        PhotosHelper.setBackendSubscription(PhotosHelper.instance, null);
        PhotosHelper.setPartialReloadSubscription(PhotosHelper.instance, null);
        PhotosHelper.setAlbumsSubscription(PhotosHelper.instance, null);
        PhotosHelper.setLocalGallerySubscription(PhotosHelper.instance, null);
    }

    // ---- the app as the user drives it

    /** Opens side-menu item 1 (photos) or 5 (family photos) on a new dashboard; answers the screen's pager. */
    ViewPagerFragment openPhotos(int item) {
        // One dashboard per test; a later call reuses it and only switches screens.
        if (dashboard == null) dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.openScreen(item, null);
        BaseRootFragment root = (BaseRootFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // Returns once the root's HOME fragment is a pager.
        waitFor(() -> root.getChildFragmentManager().findFragmentByTag("HOME") instanceof ViewPagerFragment);
        return (ViewPagerFragment) root.getChildFragmentManager().findFragmentByTag("HOME");
    }

    /**
     * Answers the pager's first child fragment of the given type, or throws an AssertionError
     * naming the type.
     */
    static <T extends Fragment> T tab(ViewPagerFragment pager, Class<T> type) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.recycler_view);
    }

    /** The photos the timeline tab shows, month headers left out. */
    static List<PhotoItem> shown(TimelinePagedFragment timeline) {
        List<PhotoItem> photos = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list(timeline).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The adapter is cast to TimelineAdapter to read its current list. Null entries and
            // header items are skipped.
            PhotoItem item = ((com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter) adapter).getCurrentList().get(i);
            if (item != null && !item.isHeader()) photos.add(item);
        }
        return photos;
    }

    static int positionOf(TimelinePagedFragment timeline, PhotoItem photo) {
        // indexOf relies on PhotoItem equality and answers -1 when the photo is not listed.
        return ((com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter) list(timeline).getAdapter()).getCurrentList().indexOf(photo);
    }

    /** The photo's cell, scrolled to and laid out. */
    static View cell(TimelinePagedFragment timeline, PhotoItem photo) {
        RecyclerView list = list(timeline);
        int position = positionOf(timeline, photo);
        list.scrollToPosition(position);
        layout(list);
        // The holder exists only after the scroll and layout; the clickable layout inside it is
        // what takes taps.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_clickable);
    }

    static void layout(View view) {
        // Idles first so pending adapter updates apply, then measures exactly 1080x1920 whatever
        // the content, lays out, and idles again for work posted during layout.
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        idle();
    }

    /** Taps an item of the selection's action bar. */
    void clickAction(int id) {
        // Searched from the window's decor view, because the action bar items sit outside any
        // fragment's view.
        View action = dashboard.getWindow().getDecorView().findViewById(id);
        assertNotNull("action " + id, action);
        assertTrue(action.performClick());
        idle();
    }

    /**
     * Runs the tasks queued on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        // The main looper is idled before each check, so UI callbacks run between polls. Worker
        // threads get 20 ms of sleep each round, giving at most about 1000 polls before the
        // 20-second deadline fails the test.
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the cloud shows what the app did. */
    void waitForCloud(CloudCheck check) {
        // A check that throws fails the wait at once instead of being retried.
        waitFor(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    interface CloudCheck {
        boolean holds() throws Exception;
    }

    // ---- the cloud and the device around the app

    /** A photo another device of the user uploaded into a profile (the user's id or a family id); answers its item id. */
    String uploadPhoto(String profileId, String name, String content, long takenAt) throws Exception {
        // Both created and modified take takenAt. size is the content's character count, which
        // matches its byte count for ASCII content.
        String params = "{\"file_name\":\"" + name + "\",\"size\":" + content.length() + ",\"meta_data\":{\"client_data\":{\"created\":" + takenAt + ",\"modified\":" + takenAt + "}}}";
        // A PUT to a fresh UUID upload path, with the params sent as URL-safe Base64 behind a
        // "b64:" prefix.
        Request request = new Request.Builder()
                .url(server.baseUrl() + "api/2/users/" + profileId + "/photos/upload/" + UUID.randomUUID())
                .header("Mountbit-Auth", token).header("Upload-Params", "b64:" + Base64.getUrlEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8)))
                .put(RequestBody.create(MediaType.parse("image/jpeg"), content.getBytes())).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            // On failure the response body becomes the assertion message.
            assertTrue(text, response.isSuccessful());
            return JsonParser.parseString(text).getAsJsonObject().get("id").getAsString();
        }
    }

    JsonObject cloud(String method, String path, String json) throws Exception {
        // A null json sends no body, as GET and DELETE do here.
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(server.baseUrl() + path).header("Mountbit-Auth", token).method(method, body).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            assertTrue(method + " " + path + ": " + response.code() + " " + text, response.isSuccessful());
            // An empty response answers an empty JsonObject, so calls with no reply body parse
            // too.
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    JsonArray cloudItems(String profileId) throws Exception {
        return cloud("GET", "api/2/users/" + profileId + "/photos/items/", null).getAsJsonObject("_embedded").getAsJsonArray("items");
    }

    String me() {
        return String.valueOf(account.id);
    }

    /** A picture the camera took, in the media store. */
    File devicePhoto(String name, String content, long takenAt) throws Exception {
        File file = new File(camera, name);
        Files.write(file.toPath(), content.getBytes());
        // Registered in the gallery as a 4000x3000 JPEG taken at takenAt.
        gallery.add(file, "image/jpeg", takenAt, 4000, 3000);
        return file;
    }
}
