package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;

import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.core.upload.UploadStatus;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Auto-upload: the upload controller sends new photos of the chosen folders when conditions allow. */
public class AutoUploadTest extends LocalGalleryTest {
    private static final UploadConfig AUTO_UPLOAD = new UploadConfig(true, false, false, 0.15f, true, false, 5);

    @After
    public void defaultConfig() {
        PhotoManager.getUploadManager().setConfig(UploadConfig.Companion.getDefault());
    }

    private int cloudItemCount() {
        try {
            return cloud("GET", "api/2/users/" + me() + "/photos/items/", null).getAsJsonObject("_embedded").getAsJsonArray("items").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<UploadStatus.Reason> reasons() {
        return PhotoManager.getUploadManager().observeStatus().blockingFirst().getReasons();
    }

    /** The photos screen reads the user's plan and the timelines; the user picks the camera folder for auto-upload. */
    private void chooseCameraFolder() {
        readUserInfo();
        PhotoManager.getTimeline().syncLocalTimeline().blockingAwait();
        PhotoManager.getTimeline().syncCloudTimeline(false).blockingAwait();
        BucketItem camera = PhotoManager.getTimeline().getBuckets().blockingFirst().get(0);
        PhotoManager.getTimeline().setBucketEnabled(camera.getBucketId(), true).blockingAwait();
    }

    @Test
    public void newPhotosOfChosenFoldersAreUploaded() throws Exception {
        photo("IMG_1.jpg", "first new photo", 1_600_000_000_000L);
        photo("IMG_2.jpg", "second new photo", 1_600_000_100_000L);
        chooseCameraFolder();

        PhotoManager.getUploadManager().setConfig(AUTO_UPLOAD);

        until(() -> cloudItemCount() == 2);
        until(() -> reasons().isEmpty());
    }

    @Test
    public void uploadsPauseForEachReason() throws Exception {
        photo("IMG_1.jpg", "a photo too big for the plan", 1_600_000_000_000L);
        chooseCameraFolder();
        until(() -> reasons().equals(List.of(UploadStatus.Reason.AUTO_UPLOAD_DISABLED)));

        account.quota = 10;
        PhotoManager.getUploadManager().setConfig(AUTO_UPLOAD);

        until(() -> reasons().contains(UploadStatus.Reason.LOW_CLOUD_STORAGE));
        assertEquals(0, cloudItemCount());
        account.quota = cloudstub.CloudServer.FREE_QUOTA;
    }
}
