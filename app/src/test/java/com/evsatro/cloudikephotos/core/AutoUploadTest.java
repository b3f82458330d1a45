/*
 * Checks the upload controller's auto-upload with PhotosTestBase helpers: photos are placed in a
 * camera folder, the folder is chosen, and uploading starts once setConfig receives AUTO_UPLOAD.
 * Each test waits with until for the cloud item count or for the reasons the uploads are paused.
 */
package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;

import com.evsatro.cloudikephotos.core.upload.UploadStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Auto-upload: the upload controller sends new photos of the chosen folders when conditions allow. */
public class AutoUploadTest extends PhotosTestBase {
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
    public void aCopyChangedBeforeItsUploadIsUploadedToo() throws Exception {
        // Scanned newest first: the photo of the two copies names IMG_1.jpg as its file.
        File first = photo("IMG_1.jpg", "the same photo", 1_600_000_100_000L);
        // The copy is older and has the same content as IMG_1.jpg at this point.
        photo("IMG_1_copy.jpg", "the same photo", 1_600_000_000_000L);
        chooseCameraFolder();
        // IMG_1.jpg is edited after the folder is chosen but before uploading is enabled, so both
        // copies must reach the cloud.
        Files.write(first.toPath(), "the photo edited".getBytes());

        PhotoManager.getUploadManager().setConfig(AUTO_UPLOAD);

        until(() -> cloudItemCount() == 2);
    }

    @Test
    public void uploadsPauseForEachReason() throws Exception {
        photo("IMG_1.jpg", "a photo too big for the plan", 1_600_000_000_000L);
        // The quota of 10 is smaller than the photo, so once uploading is enabled the reasons must
        // include LOW_CLOUD_STORAGE and nothing may be uploaded.
        account.quota = 10;
        chooseCameraFolder();
        // Before setConfig is called, the only pause reason is AUTO_UPLOAD_DISABLED.
        until(() -> reasons().equals(List.of(UploadStatus.Reason.AUTO_UPLOAD_DISABLED)));

        PhotoManager.getUploadManager().setConfig(AUTO_UPLOAD);

        until(() -> reasons().contains(UploadStatus.Reason.LOW_CLOUD_STORAGE));
        assertEquals(0, cloudItemCount());
    }
}
