/*
 * Checks jobs that span a session: reading user info and quota, downloading a cloud photo to a
 * folder, applying web socket events, logging out, and the background scans tied to a session.
 * Every test works on the account the base class signs in. The two logout tests prepare
 * PhotoManager again with the same server, token and account id, which restores the session the
 * base class set up.
 */
package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.cloudikephotos.core.data.dto.UserItem;
import com.evsatro.cloudikephotos.core.download.DownloadStatus;
import com.evsatro.cloudikephotos.core.websocket.WsEventHandler;

import cloudstub.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The session-wide jobs: user info and quota, download, web socket events, logout. */
public class SessionTest extends PhotosTestBase {

    @Test
    public void userInfoAndQuotaAreRead() throws Exception {
        // Uploads 1000 zero bytes, so the cloud should report exactly 1000 bytes used.
        uploadPhoto(me(), "a.jpg", new byte[1000], 1_600_000_000_000L);

        // Refreshes closer than 5 s apart are skipped: the first one after the upload counts.
        until(() -> {
            PhotoManager.getUserManager().refreshUserInfo();
            // Stops at the first refresh that ran after the upload and so sees the new usage.
            return PhotoManager.getUserManager().getUserItem().getStorageUsed() == 1000;
        });

        UserItem user = PhotoManager.getUserManager().getUserItem();
        assertEquals(account.id, user.getId());
        // A new account keeps the cloud's free quota.
        assertEquals(CloudServer.FREE_QUOTA, user.getStorageLimit());
        assertEquals(1000, user.getStorageUsed());
    }

    @Test
    public void photosAreDownloadedToAFolder() throws Exception {
        // Granted again here so that the download passes the permission gate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        byte[] content = "the photo's bytes".getBytes();
        uploadPhoto(me(), "sea.jpg", content, 1_600_000_000_000L);
        List<PhotoItem> photos = cloudPhotos();
        File folder = Files.createTempDirectory("downloads").toFile();

        // blockingLast waits for the final status, which comes once the job has ended.
        DownloadStatus done = PhotoManager.getTimeline().getCache().downloadPhotos(photos, folder.getPath()).getStatusObservable().blockingLast();

        assertEquals(1, done.getDownloadedPhotoCount());
        // The saved path comes from the status; the file must sit directly in the chosen folder
        // and hold the uploaded bytes unchanged.
        File saved = new File(done.getPhotoPathList().get(0));
        assertEquals(folder, saved.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void webSocketEventsUpdateQuotaAndFamily() throws Exception {
        // The storage_info fields quota_size and home_storage_size become the limit and usage.
        // They are checked at once, with no wait, so the handler applies them while it runs.
        WsEventHandler.INSTANCE.handleEvent(new JSONObject("{\"type\":\"storage_info\",\"quota_size\":5000,\"home_storage_size\":1200}"));
        assertEquals(5000, PhotoManager.getUserManager().getUserItem().getStorageLimit());
        assertEquals(1200, PhotoManager.getUserManager().getUserItem().getStorageUsed());

        // The family is created in the cloud first; the event only tells the app to look for it.
        cloud("POST", "api/2/users/" + me() + "/families", "{\"name\":\"Home\",\"inherit_albums\":false}");
        WsEventHandler.INSTANCE.handleEvent(new JSONObject("{\"type\":\"family_created\"}"));
        // The family reaches the app later, so the test waits for a non-null value before reading
        // its name.
        until(() -> PhotoManager.getFamilyManager().observeFamily().blockingFirst().getValue() != null);
        assertEquals("Home", PhotoManager.getFamilyManager().observeFamily().blockingFirst().getValue().getName());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        cloud("POST", "api/2/users/" + me() + "/photos/albums/", "{\"description\":\"Mine\",\"type\":\"simple\",\"shared_edit\":false}");
        // Loads one album locally, so an empty page list after logout shows that local data was
        // cleared.
        PhotoManager.getAlbums().refreshAlbums().blockingAwait();

        PhotoManager.logout().blockingAwait();

        // Logout resets session state: the manager is not prepared, the token is empty and the
        // logout state is back to false.
        assertFalse(PhotoManager.INSTANCE.isPrepared());
        assertEquals("", PhotoManager.INSTANCE.getToken());
        assertFalse(PhotoManager.INSTANCE.getLogoutState().getValue());
        assertEquals(0, PhotoManager.getAlbums().getAlbumPages().blockingFirst().size());
        // Preparing again with the same credentials makes the manager ready once more.
        PhotoManager.prepare(server.baseUrl(), token, me(), "photos-test", "");
        assertTrue(PhotoManager.INSTANCE.isPrepared());
    }

    @Test
    public void backgroundScansAreScheduledForTheSession() {
        // A prepared session has its scans running from the start.
        assertTrue(PhotoManager.getTimeline().isScanRunning());

        PhotoManager.logout().blockingAwait();

        // Logout stops the scans, and prepare starts them again.
        assertFalse(PhotoManager.getTimeline().isScanRunning());
        PhotoManager.prepare(server.baseUrl(), token, me(), "photos-test", "");
        assertTrue(PhotoManager.getTimeline().isScanRunning());
    }
}
