package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evsatro.cloudikephotos.core.data.dto.BucketItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The local gallery jobs: the scan of the device's media into the local timeline and its buckets. */
public class LocalGalleryTest extends PhotosTestBase {
    protected GalleryProvider gallery;
    protected File camera;

    @Before
    public void gallery() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
        gallery = GalleryProvider.register();
        camera = new File(Files.createTempDirectory("DCIM").toFile(), "Camera");
        camera.mkdirs();
    }

    protected File photo(String name, String content, long takenAt) throws Exception {
        File file = new File(camera, name);
        Files.write(file.toPath(), content.getBytes());
        gallery.add(file, "image/jpeg", takenAt, 4000, 3000);
        return file;
    }

    @Test
    public void galleryIsScannedIntoTheLocalTimeline() throws Exception {
        File first = photo("IMG_1.jpg", "first photo", 1_600_000_000_000L);
        File second = photo("IMG_2.jpg", "second photo", 1_600_000_100_000L);

        PhotoManager.getTimeline().syncLocalTimeline().blockingAwait();

        List<String> paths = new ArrayList<>();
        for (PhotoItem item : PhotoManager.getTimeline().getLocalPhotos().blockingFirst().snapshot()) paths.add(item.getLocalPath());
        assertEquals(List.of(second.getPath(), first.getPath()), paths);
        List<BucketItem> buckets = PhotoManager.getTimeline().getBuckets().blockingFirst();
        assertEquals(1, buckets.size());
        assertEquals("Camera", buckets.get(0).getName());
        assertTrue(PhotoManager.getTimeline().getCloudPhotos().blockingFirst().size() >= 2);
    }
}
