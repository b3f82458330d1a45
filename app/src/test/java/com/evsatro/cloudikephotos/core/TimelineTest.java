/*
 * Checks the cloud timeline jobs through PhotoManager: syncing grouped by day, copying between the
 * user's and the family's profiles, deleting, and stream links. Photos are put into the cloud over
 * HTTP as another device would. They are then read back both through the app's timelines and
 * straight from the cloud's item list. Family tests first create a family in the cloud and wait
 * until the app resolves its profile id, because the copy jobs need it.
 */
package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

/** The cloud timeline's jobs through PhotoManager's timelines, against the cloud. */
public class TimelineTest extends PhotosTestBase {
    /**
     * One day in milliseconds; photos three days apart fall on different days, each under its own
     * header.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long TAKEN = 1_600_000_000_000L;

    /**
     * Lists a profile's items straight from the cloud, found under _embedded.items.
     */
    private JsonArray cloudItems(String profileId) throws Exception {
        return cloud("GET", "api/2/users/" + profileId + "/photos/items/", null).getAsJsonObject("_embedded").getAsJsonArray("items");
    }

    /**
     * Creates a family named Home in the cloud and syncs the family manager. It then waits until
     * the app's family profile id is the new one and returns that id.
     */
    private String family() throws Exception {
        String id = cloud("POST", "api/2/users/" + me() + "/families", "{\"name\":\"Home\",\"inherit_albums\":false}").get("id").getAsString();
        PhotoManager.getFamilyManager().sync().blockingAwait();
        until(() -> id.equals(familyIdOrNull()));
        return id;
    }

    /**
     * Returns the family profile id, or null while the app knows no family, so that until can poll
     * without catching the exception.
     */
    private static String familyIdOrNull() {
        try {
            return PhotoManager.INSTANCE.getProfileId(true);
        } catch (FamilyNotFoundException e) {
            return null;
        }
    }

    @Test
    public void cloudTimelineIsSyncedByDayNewestFirst() throws Exception {
        String older = uploadPhoto(me(), "old.jpg", "old".getBytes(), TAKEN);
        String newer = uploadPhoto(me(), "new.jpg", "new".getBytes(), TAKEN + 3 * DAY);

        PhotoManager.getTimeline().syncCloudTimeline(true).blockingAwait();

        List<String> rows = new ArrayList<>();
        for (PhotoItem item : PhotoManager.getTimeline().getCloudPhotos().blockingFirst().snapshot()) {
            // Header rows become 'day', so the expected list checks both the grouping and the
            // order.
            rows.add(item.isHeader() ? "day" : item.getBackendId());
        }
        // Newest first, each photo under its own day header.
        assertEquals(List.of("day", newer, "day", older), rows);
        // A cloud sync leaves the local timeline empty.
        assertEquals(0, PhotoManager.getTimeline().getLocalPhotos().blockingFirst().size());
    }

    @Test
    public void photosAreCopiedToTheFamily() throws Exception {
        uploadPhoto(me(), "mine.jpg", "mine".getBytes(), TAKEN);
        String familyId = family();
        List<PhotoItem> photos = cloudPhotos();

        PhotoManager.getTimeline().getCache().copyPhotosToFamily(photos).getCompletable().blockingAwait();

        JsonArray copies = cloudItems(familyId);
        assertEquals(1, copies.size());
        // The copy keeps the file name as its description.
        assertEquals("mine.jpg", copies.get(0).getAsJsonObject().get("description").getAsString());
        PhotoManager.getFamilyTimeline().syncCloudTimeline(true).blockingAwait();
        // Two rows: the copied photo and its day header.
        assertEquals(2, PhotoManager.getFamilyTimeline().getCloudPhotos().blockingFirst().size());
    }

    @Test
    public void familyPhotosAreCopiedToPersonal() throws Exception {
        String familyId = family();
        // Uploaded into the family profile, not the user's own.
        uploadPhoto(familyId, "shared.jpg", "shared".getBytes(), TAKEN);
        PhotoManager.getFamilyTimeline().syncCloudTimeline(true).blockingAwait();
        List<PhotoItem> familyPhotos = new ArrayList<>();
        for (PhotoItem item : PhotoManager.getFamilyTimeline().getCloudPhotos().blockingFirst().snapshot()) {
            // Headers are left out, so only photos are copied.
            if (!item.isHeader()) familyPhotos.add(item);
        }

        PhotoManager.getFamilyTimeline().getCache().copyPhotosToPersonal(familyPhotos).getCompletable().blockingAwait();

        JsonArray mine = cloudItems(me());
        // Exactly one copy appears in the user's own profile, under the same name.
        assertEquals(1, mine.size());
        assertEquals("shared.jpg", mine.get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void photosAreDeleted() throws Exception {
        uploadPhoto(me(), "a.jpg", "a".getBytes(), TAKEN);
        uploadPhoto(me(), "b.jpg", "b".getBytes(), TAKEN + DAY);
        // Newest first, so index 0 is b and index 1 is a.
        List<PhotoItem> photos = cloudPhotos();

        // Deletes only the newest photo.
        PhotoManager.getTimeline().getCache().deletePhotos(photos.subList(0, 1)).blockingAwait();

        JsonArray left = cloudItems(me());
        assertEquals(1, left.size());
        // The cloud keeps the other photo, a.
        assertEquals(photos.get(1).getBackendId(), left.get(0).getAsJsonObject().get("id").getAsString());
        // A new full sync shows the same single photo in the app.
        List<PhotoItem> shown = cloudPhotos();
        assertEquals(1, shown.size());
        assertEquals(photos.get(1).getBackendId(), shown.get(0).getBackendId());
    }

    @Test
    public void streamLinkServesTheContent() throws Exception {
        byte[] content = "a video, say".getBytes();
        // Uploaded as image/jpeg whatever the name suggests, so the link must report that type.
        uploadPhoto(me(), "clip.jpg", content, TAKEN);
        PhotoItem photo = cloudPhotos().get(0);

        PhotoItemContent link = PhotoManager.getTimeline().getStreamLink(photo).blockingGet();

        assertEquals("image/jpeg", link.getMimeType());
        // A plain request without the auth header must get back the uploaded bytes.
        try (Response response = http.newCall(new Request.Builder().url(link.getUrl()).build()).execute()) {
            assertTrue(response.isSuccessful());
            assertArrayEquals(content, response.body().bytes());
        }
    }
}
