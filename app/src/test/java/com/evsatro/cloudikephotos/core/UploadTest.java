package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;

import androidx.exifinterface.media.ExifInterface;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.upload.PhotoUploadManager;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;
import com.evsatro.cloudikephotos.network2.DigestHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The upload jobs: the user's local photos sent to the cloud by the upload manager and controller. */
public class UploadTest extends PhotosTestBase {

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

    private static String sha1(File file) throws Exception {
        return DigestHelper.INSTANCE.toSha1String(MessageDigest.getInstance("SHA-1").digest(java.nio.file.Files.readAllBytes(file.toPath())));
    }

    /** A photo taken in Bali: a JPEG whose EXIF holds where it was taken. */
    private File photoInBali(String name, long takenAt) throws Exception {
        File file = new File(camera, name);
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file);
        exif.setLatLong(-8.65, 115.22);
        exif.saveAttributes();
        gallery.add(file, "image/jpeg", takenAt, 4000, 3000);
        return file;
    }

    @Test
    public void chosenPhotosAreUploadedWhenForced() throws Exception {
        File file = photoInBali("IMG_1.jpg", 1_600_000_000_000L);
        List<PhotoItem> local = readTimelines();

        List<PhotoMasterEntity> uploaded = PhotoManager.getUploadManager().prepareForceUpload(local).blockingGet();

        assertEquals(1, uploaded.size());
        JsonArray items = cloudItems();
        assertEquals(1, items.size());
        assertEquals(uploaded.get(0).getBackendId(), items.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(sha1(file), items.get(0).getAsJsonObject().get("checksum").getAsString());
        // The gallery scan read the place from the photo's EXIF, and the upload sent it along.
        JsonObject geo = items.get(0).getAsJsonObject().getAsJsonObject("geo");
        assertEquals(-8.65, geo.get("latitude").getAsDouble(), 1e-4);
        assertEquals(115.22, geo.get("longitude").getAsDouble(), 1e-4);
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
        // The link is read again an hour later: for the tests after this one, that hour has passed.
        Field readTime = PhotoUploadManager.class.getDeclaredField("proxyUrlReadTime");
        readTime.setAccessible(true);
        ((AtomicLong) readTime.get(PhotoManager.getUploadManager())).set(0);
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
