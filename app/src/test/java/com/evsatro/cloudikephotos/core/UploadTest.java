package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.DigestHelper;
import com.google.gson.JsonArray;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;

/** The upload jobs: the user's local photos sent to the cloud by the upload manager and controller. */
public class UploadTest extends LocalGalleryTest {

    private JsonArray cloudItems() throws Exception {
        return cloud("GET", "api/2/users/" + me() + "/photos/items/", null).getAsJsonObject("_embedded").getAsJsonArray("items");
    }

    /** The user's plan and the timelines are read, as the photos screen does on opening. */
    private List<PhotoItem> readTimelines() {
        readUserInfo();
        PhotoManager.getTimeline().syncLocalTimeline().blockingAwait();
        PhotoManager.getTimeline().syncCloudTimeline(false).blockingAwait();
        return PhotoManager.getTimeline().getLocalPhotos().blockingFirst().snapshot();
    }

    @Test
    public void chosenPhotosAreUploadedWhenForced() throws Exception {
        File file = photo("IMG_1.jpg", "a photo to keep", 1_600_000_000_000L);
        List<PhotoItem> local = readTimelines();

        List<PhotoMasterEntity> uploaded = PhotoManager.getUploadManager().prepareForceUpload(local).blockingGet();

        assertEquals(1, uploaded.size());
        JsonArray items = cloudItems();
        assertEquals(1, items.size());
        assertEquals(uploaded.get(0).getBackendId(), items.get(0).getAsJsonObject().get("id").getAsString());
        String checksum = DigestHelper.INSTANCE.toSha1String(MessageDigest.getInstance("SHA-1").digest(java.nio.file.Files.readAllBytes(file.toPath())));
        assertEquals(checksum, items.get(0).getAsJsonObject().get("checksum").getAsString());
    }

    @Test
    public void partsAreSentWhenTheUploadLinkIsGone() throws Exception {
        // The worker drops the upload link after a 403 and sends files in parts for the next hour.
        PhotoManager.getUploadManager().getProxyUrl(PhotoManager.getTimeline().getEvsatroService());
        PhotoManager.getUploadManager().clearProxyUrl();
        File file = photo("IMG_2.jpg", "a photo sent in parts", 1_600_000_000_000L);
        List<PhotoItem> local = readTimelines();

        List<PhotoMasterEntity> uploaded = PhotoManager.getUploadManager().prepareForceUpload(local).blockingGet();

        JsonArray items = cloudItems();
        assertEquals(1, items.size());
        assertEquals(uploaded.get(0).getBackendId(), items.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(file.length(), items.get(0).getAsJsonObject().get("size").getAsLong());
    }

    @Test
    public void anExpiredSessionStopsUploads() throws Exception {
        PhotoManager.logout().blockingAwait();
        token = server.issueToken(account, server.now() + 60 * 60 * 1000L);
        PhotoManager.prepare(server.baseUrl(), token, me(), "photos-test", "");
        photo("IMG_3.jpg", "a photo late for the session", 1_600_000_000_000L);
        List<PhotoItem> local = readTimelines();
        server.advanceClock(2 * 60 * 60 * 1000L);

        PhotoManager.getUploadManager().prepareForceUpload(local).subscribe();

        until(() -> PhotoManager.getUploadManager().observeStatus().blockingFirst().getReasons().contains(UploadStatus.Reason.TOKEN_EXPIRED));
        assertEquals(0, server.storageUsed(account));
    }
}
