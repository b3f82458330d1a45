/*
 * Checks rules that the photo jobs follow against the shared cloud server. These rules are
 * incremental versus full album sync, no retry on client errors, the need for a family before the
 * family profile is used, and the storage permission for downloads. The quota and roaming gates of
 * auto-upload are checked as well. Helpers build albums through the cloud's HTTP API as another
 * device of the user would, then read the album back through PhotoManager. Each test runs on a new
 * account prepared by the base class.
 */
package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkCapabilities;

import com.evsatro.cloudikephotos.core.common.PermissionsNotGrantedException;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import retrofit2.HttpException;

/** The rules the photo jobs rest on: album sync modes, retries, family, permission, quota and roaming gates. */
public class PhotosRulesTest extends PhotosTestBase {

    /**
     * Creates a simple album in the user's cloud, adds the given item ids and returns the album
     * id.
     */
    private String albumWith(String... photos) throws Exception {
        String album = cloud("POST", "api/2/users/" + me() + "/photos/albums/", "{\"description\":\"A\",\"type\":\"simple\",\"shared_edit\":false}").get("id").getAsString();
        albumOperation(album, "add_items", photos);
        return album;
    }

    /**
     * Sends one album operation, such as add_items or delete_items, naming each photo by its full
     * item URL.
     */
    private void albumOperation(String album, String action, String... photos) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String photo : photos) {
            // Puts a comma only between URLs, never before the first, so ids a and b give two
            // quoted URLs joined by one comma.
            items.append(items.length() == 0 ? "" : ",").append('"').append(server.baseUrl()).append("api/2/users/").append(me()).append("/photos/items/").append(photo).append('"');
        }
        cloud("POST", "api/2/users/" + me() + "/photos/albums/" + album + "/operations/", "{\"action\":\"" + action + "\",\"items\":[" + items + "]}");
    }

    /**
     * Counts the photos in the album's local snapshot, as left by the last getAlbum.
     */
    private static int localAlbumPhotos(String album) {
        List<PhotoItem> photos = PhotoManager.getAlbums().getAlbumPhotos(album).blockingFirst().snapshot();
        return photos.size();
    }

    @Test
    public void incrementalAlbumSyncKeepsLinksAndFullSyncDropsThoseGone() throws Exception {
        String first = uploadPhoto(me(), "1.jpg", "one".getBytes(), 1_600_000_000_000L);
        String second = uploadPhoto(me(), "2.jpg", "two".getBytes(), 1_600_000_100_000L);
        String album = albumWith(first, second);
        // The second argument picks the mode: true is the full sync and false the incremental one,
        // as the steps below show.
        PhotoManager.getAlbums().getAlbum(album, true).blockingGet();
        assertEquals(2, localAlbumPhotos(album));

        albumOperation(album, "delete_items", first);
        PhotoManager.getAlbums().getAlbum(album, false).blockingGet();
        // The incremental sync keeps the link to the photo removed in the cloud, so the count
        // stays at two.
        assertEquals(2, localAlbumPhotos(album));

        PhotoManager.getAlbums().getAlbum(album, true).blockingGet();
        // Only the full sync drops it.
        assertEquals(1, localAlbumPhotos(album));
    }

    @Test
    public void clientErrorsAreNotRetried() {
        long start = System.currentTimeMillis();
        Throwable error = assertThrows(RuntimeException.class, () -> PhotoManager.getAlbums().getAlbum("missing", true).blockingGet());
        assertTrue(error instanceof HttpException);
        assertEquals(404, ((HttpException) error).code());
        // Finishing in under 900 ms shows that the 404 came back without the delay a retry would
        // add.
        assertTrue("retried", System.currentTimeMillis() - start < 900);
    }

    @Test
    public void familyProfileNeedsAFamily() {
        // The new account has no family, so asking for the family profile id after the sync
        // throws.
        PhotoManager.getFamilyManager().sync().blockingAwait();
        assertThrows(FamilyNotFoundException.class, () -> PhotoManager.INSTANCE.getProfileId(true));
    }

    @Test
    public void downloadNeedsStoragePermission() throws Exception {
        // Denies the write permission that the base class granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        uploadPhoto(me(), "a.jpg", "a".getBytes(), 1_600_000_000_000L);
        List<PhotoItem> photos = cloudPhotos();

        Throwable error = assertThrows(RuntimeException.class,
                () -> PhotoManager.getTimeline().getCache().downloadPhotos(photos, "/tmp").getStatusObservable().blockingLast());
        // The error from blockingLast is the permission error itself; its text serves as the
        // failure message.
        assertTrue(String.valueOf(error), error instanceof PermissionsNotGrantedException);
    }

    @Test
    public void aFullCloudAnswers402AndTheQuotaGateHolds() throws Exception {
        photo("IMG_1.jpg", "a photo for a full cloud", 1_600_000_000_000L);
        chooseCameraFolder();
        // Another device fills the storage after the app read the plan.
        uploadPhoto(me(), "other.jpg", "from another device".getBytes(), 1_600_000_000_000L);
        // The quota now equals the storage used, so the cloud is full while the app still holds
        // the plan that chooseCameraFolder read.
        account.quota = server.storageUsed(account);

        PhotoManager.getUploadManager().setConfig(AUTO_UPLOAD);

        // The upload attempt meets the full cloud, and low cloud storage then appears among the
        // status reasons.
        until(() -> reasons().contains(UploadStatus.Reason.LOW_CLOUD_STORAGE));
        // The app has taken the new limit from the cloud.
        assertEquals(account.quota, PhotoManager.getUserManager().getUserItem().getStorageLimit());
        // Only the other device's item is stored; the local photo was not uploaded.
        assertEquals(1, cloudItemCount());
    }

    @Test
    public void autoUploadPausesInRoamingUnlessAllowed() throws Exception {
        photo("IMG_1.jpg", "a photo taken abroad", 1_600_000_000_000L);
        chooseCameraFolder();
        // Mobile data that reaches the internet while roaming.
        network(NetworkCapabilities.TRANSPORT_CELLULAR, true, true);

        // Differs from AUTO_UPLOAD only in its second argument.
        PhotoManager.getUploadManager().setConfig(new UploadConfig(true, true, false, 0.15f, true, false, 5));

        // Roaming must be the only reason, with no other gate holding the upload.
        until(() -> reasons().equals(List.of(UploadStatus.Reason.CONNECTION_ROAMING)));
        // Nothing reached the cloud while upload was paused.
        assertEquals(0, cloudItemCount());
    }
}
