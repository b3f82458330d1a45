/*
 * Checks that a local timeline sync turns gallery rows into local photos, one bucket and entries
 * of the cloud photo list.
 */
package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The local gallery jobs: the scan of the device's media into the local timeline and its buckets. */
public class LocalGalleryTest extends PhotosTestBase {
    @Test
    public void galleryIsScannedIntoTheLocalTimeline() throws Exception {
        // Two photos of the camera folder, taken 100 seconds apart; the second is the newer.
        File first = photo("IMG_1.jpg", "first photo", 1_600_000_000_000L);
        File second = photo("IMG_2.jpg", "second photo", 1_600_000_100_000L);

        PhotoManager.getTimeline().syncLocalTimeline().blockingAwait();

        List<String> paths = new ArrayList<>();
        for (PhotoItem item : PhotoManager.getTimeline().getLocalPhotos().blockingFirst().snapshot()) paths.add(item.getLocalPath());
        // Newest taken first, so the second photo leads.
        assertEquals(List.of(second.getPath(), first.getPath()), paths);
        List<BucketItem> buckets = PhotoManager.getTimeline().getBuckets().blockingFirst();
        // Both files share the camera folder, so there is one bucket, named after that folder.
        assertEquals(1, buckets.size());
        assertEquals("Camera", buckets.get(0).getName());
        // Using >= rather than == allows more rows than the two photos, such as the day headers
        // the cloud timeline lists.
        assertTrue(PhotoManager.getTimeline().getCloudPhotos().blockingFirst().size() >= 2);
    }
}
