/*
 * These tests run the photos screens inside the dashboard. Each test seeds pictures, either in the
 * signed-in cloud account through uploadPhoto or on the device through devicePhoto. It then opens
 * the photos pager at a tab and polls with waitFor until the timeline's shown items match. After
 * that it checks either the screen's views or the account's cloud item list. State crosses calls
 * through app singletons such as PhotoManager and PhotosHelper, so the order of steps inside a
 * test matters. Selection actions follow one pattern: a long click on a cell, optional plain
 * clicks on other cells, then clickAction on a menu id.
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
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.photos.preview.FullScreenPhotoAdapter;
import com.evsatro.evsatro.ui.photos.preview.PhotoPreviewFragment;
import com.evsatro.evsatro.ui.photos.timeline.TimelinePagedFragment;
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telkomsel.cloudmax.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * The photos screens' jobs (timeline, auto-upload, preview, selection actions) through the
 * dashboard as the app wires it, against the cloud server stand-in, with pictures in the device's
 * media store.
 */
public class PhotosScreensTest extends PhotosScreensBase {
    // ---- jobs

    @Test
    public void timelineShowsCloudAndLocalPhotosByMonth() throws Exception {
        // The cloud photo is dated September and the device photo October, so the newest-first
        // timeline should put the device photo at index 0 and the cloud one at index 1.
        String cloudPhoto = uploadPhoto(me(), "beach.jpg", "beach", SEPTEMBER_2020);
        File localPhoto = devicePhoto("IMG_1.jpg", "garden", OCTOBER_2020);

        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);

        // The timeline fills in asynchronously, so the test polls until both photos are present
        // before reading the list.
        waitFor(() -> shown(timeline).size() == 2);
        List<PhotoItem> photos = shown(timeline);
        assertEquals(localPhoto.getPath(), photos.get(0).getLocalPath());
        assertEquals(cloudPhoto, photos.get(1).getBackendId());
        RecyclerView list = list(timeline);
        // Without a layout pass the RecyclerView has no child views, getChildCount would be 0 and
        // the header list would stay empty.
        layout(list);
        List<String> headers = new ArrayList<>();
        // Only header rows contain timeline_header_text; photo cells return null and are skipped,
        // so headers collects the month labels in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.timeline_header_text);
            if (header != null) headers.add(header.getText().toString());
        }
        // Two photos in two months give two headers, newest month first, matching the photo order
        // checked above.
        assertEquals(List.of("October 2020", "September 2020"), headers);
    }

    @Test
    public void autoUploadTurnsANewLocalPhotoIntoACloudPhoto() throws Exception {
        // The user turned auto-upload on for the camera folder (the settings screens)
        RuntimeEnvironment.getApplication().getSharedPreferences("cloudmax_prefs", Context.MODE_PRIVATE).edit().putBoolean("auto_upload", true).commit();
        // The timeline is already open when the photo is created, so the photo can only appear
        // through the local sync below.
        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);
        File photo = devicePhoto("IMG_2.jpg", "a new photo", OCTOBER_2020);
        // Forces the local scan to finish now, so the bucket list read below already holds the new
        // photo's folder.
        PhotoManager.getTimeline().syncLocalTimeline().blockingAwait();
        // Each poll asks the core to reload the user until it reports the test account's id, so
        // the upload steps below run with that user loaded.
        waitFor(() -> {
            PhotoManager.getUserManager().refreshUserInfo();
            return PhotoManager.getUserManager().getUserItem().getId() == account.id;
        });
        // Takes the first folder the scan stored and enables it for upload.
        BucketItem folder = PhotoManager.getTimeline().getBuckets().blockingFirst().get(0);
        PhotoManager.getTimeline().setBucketEnabled(folder.getBucketId(), true).blockingAwait();
        // Runs after both the preference and the enabled bucket are in place, so the config it
        // applies sees both.
        PhotosHelper.applyUploadConfig();

        // A single entry that reaches DONE shows that the local photo and its uploaded copy are
        // merged into one row rather than listed twice.
        waitFor(() -> shown(timeline).size() == 1 && shown(timeline).get(0).getSyncStatus() == PhotoItem.SyncStatus.DONE);
        PhotoItem shownPhoto = shown(timeline).get(0);
        assertEquals(photo.getPath(), shownPhoto.getLocalPath());
        // The cloud must hold exactly one item, and its id must equal the backend id on the shown
        // row, tying the local row to that cloud item.
        JsonArray items = cloudItems(me());
        assertEquals(1, items.size());
        assertEquals(shownPhoto.getBackendId(), items.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void pullToRefreshShowsAnotherDevicesPhotoAndStopsTheSpinner() throws Exception {
        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);
        // The timeline's own catch-up on opening has ended (a pull while it runs is not run)
        waitFor(() -> ReflectionHelpers.getStaticField(PhotosHelper.class, "backendSubscription") == null);
        // The photo is uploaded only after the opening catch-up ended, so only the pull below can
        // bring it onto the screen.
        uploadPhoto(me(), "new.jpg", "new", OCTOBER_2020);

        SwipeRefreshLayout spinner = timeline.requireView().findViewById(R.id.refreshLayout);
        // Puts the spinner into the state a user's pull leaves it in, because onRefresh is called
        // directly rather than through a gesture.
        spinner.setRefreshing(true);
        ((BasePhotosFragment) timeline).onRefresh();

        // Both conditions are needed: the new photo arrived and the refresh reported its end to
        // the spinner.
        waitFor(() -> shown(timeline).size() == 1 && !spinner.isRefreshing());
        // The spinner's circle shrinks away, which only the main thread can animate
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // A scale of exactly 0 shows the shrink animation ran to its end, not just that
        // isRefreshing turned false.
        assertEquals(0f, ReflectionHelpers.<View>getField(spinner, "mCircleView").getScaleX(), 0f);
    }

    @Test
    public void previewOpensTheTappedPhotoAndSwipesToTheNext() throws Exception {
        String newer = uploadPhoto(me(), "new.jpg", "new", OCTOBER_2020);
        // The two photos are a month apart, so the preview's pages are two month headers and two
        // photos.
        String older = uploadPhoto(me(), "old.jpg", "old", SEPTEMBER_2020);
        ViewPagerFragment pager = openPhotos(1);
        TimelinePagedFragment timeline = tab(pager, TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 2);

        // Index 0 is the October photo, the newer one.
        cell(timeline, shown(timeline).get(0)).performClick();
        // Lets the click's fragment transaction commit, so the preview can be found in the
        // container.
        idle();

        // The preview is placed in the parent fragment's container, not in the pager's own
        // fragment manager.
        PhotoPreviewFragment preview = (PhotoPreviewFragment) pager.getParentFragment().getChildFragmentManager().findFragmentById(R.id.fragment_container);
        ViewPager photos = preview.requireView().findViewById(R.id.preview_pager);
        FullScreenPhotoAdapter adapter = (FullScreenPhotoAdapter) photos.getAdapter();
        // Four pages come from two photos plus two month headers: October header, newer, September
        // header, older.
        waitFor(() -> adapter.getPages() != null && adapter.getCount() == 4);
        assertEquals(newer, adapter.getPages().get(photos.getCurrentItem()).getBackendId());
        // A swipe lands on the next month's header, which the preview passes over
        photos.setCurrentItem(photos.getCurrentItem() + 1);
        // Runs the page change and the preview's move past the September header.
        idle();
        assertEquals(older, adapter.getPages().get(photos.getCurrentItem()).getBackendId());
    }

    @Test
    public void twoSelectedPhotosAreDeleted() throws Exception {
        uploadPhoto(me(), "a.jpg", "a", SEPTEMBER_2020);
        // Adding 1000 makes b newer than a within September, so the newest-first order is c, b, a
        // and indexes 1 and 2 pick b and a.
        uploadPhoto(me(), "b.jpg", "b", SEPTEMBER_2020 + 1000);
        String kept = uploadPhoto(me(), "c.jpg", "c", OCTOBER_2020);
        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 3);

        List<PhotoItem> photos = shown(timeline);
        // A true return means the long click was handled; it starts the selection with b.
        assertTrue(cell(timeline, photos.get(1)).performLongClick());
        // A plain click while selecting adds a, so the delete covers both September photos.
        cell(timeline, photos.get(2)).performClick();
        clickAction(R.id.photos_action_delete);

        waitFor(() -> shown(timeline).size() == 1);
        assertEquals(kept, shown(timeline).get(0).getBackendId());
        // The cloud deletion can land after the screen updates, so it is polled on its own with
        // waitForCloud.
        waitForCloud(() -> cloudItems(me()).size() == 1);
        assertEquals(kept, cloudItems(me()).get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void aPhotoIsSavedToADeviceFolder() throws Exception {
        uploadPhoto(me(), "trip.jpg", "the trip", SEPTEMBER_2020);
        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 1);

        assertTrue(cell(timeline, shown(timeline).get(0)).performLongClick());
        clickAction(R.id.photos_action_save);
        // The save action starts the folder picker for a result from the dashboard.
        Intent pick = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(SelectLocalFolderActivity.class.getName(), pick.getComponent().getClassName());
        File folder = Files.createTempDirectory("Saved").toFile();
        // Returns the temp folder as the picker's result under EXTRA_FOLDER_PATH.
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("EXTRA_FOLDER_PATH", folder.getPath()));

        File saved = new File(folder, "trip.jpg");
        waitFor(saved::exists);
        // The file can exist before its bytes are all written, so the test waits for the full 8
        // bytes of "the trip" before reading it.
        waitFor(() -> saved.length() == "the trip".length());
        assertEquals("the trip", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void aPhotoIsCopiedToTheFamilyAndBack() throws Exception {
        uploadPhoto(me(), "party.jpg", "the party", SEPTEMBER_2020);
        // The family is created directly through the cloud API; its returned id later names the
        // family's item list.
        String familyId = cloud("POST", "api/2/users/" + me() + "/families", "{\"name\":\"Home\",\"inherit_albums\":false}").get("id").getAsString();
        PhotosHelper.reloadFamily();
        // The family reload is asynchronous, so the test waits until the helper holds a family id.
        waitFor(PhotosHelper::hasFamilyId);
        // The side menu's profile refresh keeps the family
        ConnectionManager.getSession().refresh();
        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 1);

        assertTrue(cell(timeline, shown(timeline).get(0)).performLongClick());
        clickAction(R.id.photos_action_copy_family);
        // The copy is checked on the family's cloud list before the family tab is opened.
        waitForCloud(() -> cloudItems(familyId).size() == 1);

        TimelinePagedFragment family = tab(openPhotos(5), TimelinePagedFragment.class);
        waitFor(() -> shown(family).size() == 1);
        // The copy keeps the original file name as its description.
        assertEquals("party.jpg", shown(family).get(0).getDescription());
        assertTrue(cell(family, shown(family).get(0)).performLongClick());
        clickAction(R.id.photos_action_copy_personal);
        // Copying back adds a second personal item: the original plus the copy gives 2.
        waitForCloud(() -> cloudItems(me()).size() == 2);
    }
}
