/*
 * Drives PhotoManager's album repository and its AlbumOperations against the stub cloud provided
 * by PhotosTestBase. Tests set up albums and photos directly through cloud REST calls, run one
 * repository or operations method, and then compare the local album pages with what the cloud
 * reports. Local pages are refreshed from the cloud with refreshAlbums before the operations that
 * work on existing albums. Operations return a wrapper whose getSingle or getCompletable the test
 * blocks on.
 */
package com.evsatro.cloudikephotos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.paging.PagedList;

import com.evsatro.cloudikephotos.core.albums.AlbumOperations;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.google.gson.JsonArray;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The album jobs through PhotoManager's album repository and operations, against the cloud. */
public class AlbumsTest extends PhotosTestBase {

    /**
     * Creates a simple album that is not shared for editing and returns the cloud's id for it. The
     * description is inserted into the JSON unescaped, so callers pass plain words without quotes.
     */
    private String cloudAlbum(String description) throws Exception {
        return cloud("POST", "api/2/users/" + me() + "/photos/albums/", "{\"description\":\"" + description + "\",\"type\":\"simple\",\"shared_edit\":false}")
                .get("id").getAsString();
    }

    /**
     * Reads the album's items from the "_embedded" object of the cloud's items response.
     */
    private JsonArray cloudAlbumItems(String albumId) throws Exception {
        return cloud("GET", "api/2/users/" + me() + "/photos/albums/" + albumId + "/items/", null)
                .getAsJsonObject("_embedded").getAsJsonArray("items");
    }

    private static AlbumOperations operations() {
        return PhotoManager.getAlbums().getDataSourceFactory();
    }

    @Test
    public void albumListIsRefreshedFromTheCloud() throws Exception {
        cloudAlbum("Holidays");

        // Only the cloud knows of the album at first; refreshAlbums copies it into the local pages
        // read below.
        PhotoManager.getAlbums().refreshAlbums().blockingAwait();

        PagedList<AlbumItem> albums = PhotoManager.getAlbums().getAlbumPages().blockingFirst();
        assertEquals(1, albums.size());
        assertEquals("Holidays", albums.get(0).getDescription());
        assertEquals(AlbumItem.Type.SIMPLE, albums.get(0).getType());
    }

    @Test
    public void albumContentIsFetched() throws Exception {
        String photo = uploadPhoto(me(), "beach.jpg", "beach".getBytes(), 1_600_000_000_000L);
        String album = cloudAlbum("Beach");
        // The add_items action refers to the photo by its full item URL, built from the server's
        // base URL and the current user.
        cloud("POST", "api/2/users/" + me() + "/photos/albums/" + album + "/operations/",
                "{\"action\":\"add_items\",\"items\":[\"" + server.baseUrl() + "api/2/users/" + me() + "/photos/items/" + photo + "\"]}");

        AlbumItem item = PhotoManager.getAlbums().getAlbum(album, true).blockingGet();

        // The album's single photo must be counted and used as its cover, and it must also be the
        // only entry in the album's photo pages.
        assertEquals(1, item.getPhotoCount());
        assertEquals(photo, item.getCover().getBackendId());
        List<PhotoItem> photos = PhotoManager.getAlbums().getAlbumPhotos(album).blockingFirst().snapshot();
        assertEquals(1, photos.size());
        assertEquals(photo, photos.get(0).getBackendId());
    }

    @Test
    public void albumIsCreated() throws Exception {
        AlbumItem album = operations().createAlbum("Trip", AlbumItem.Type.SIMPLE, false, Collections.<PhotoItem>emptyList()).getSingle().blockingGet();

        assertEquals("Trip", album.getDescription());
        // The new album's id must be known to the cloud, and the local pages must list the album
        // without a refreshAlbums call.
        assertEquals(album.getId(), cloud("GET", "api/2/users/" + me() + "/photos/albums/" + album.getId(), null).get("id").getAsString());
        assertEquals("Trip", PhotoManager.getAlbums().getAlbumPages().blockingFirst().get(0).getDescription());
    }

    @Test
    public void photosAreAddedToAndRemovedFromAnAlbum() throws Exception {
        uploadPhoto(me(), "a.jpg", "first".getBytes(), 1_600_000_000_000L);
        uploadPhoto(me(), "b.jpg", "second".getBytes(), 1_600_000_100_000L);
        List<PhotoItem> photos = cloudPhotos();
        String album = cloudAlbum("Both");
        PhotoManager.getAlbums().refreshAlbums().blockingAwait();

        // Adding both photos gives a count of 2 locally and in the cloud; removing the first then
        // leaves only the second photo in both places.
        assertEquals(2, operations().addPhotos(album, photos).getSingle().blockingGet().getPhotoCount());
        assertEquals(2, cloudAlbumItems(album).size());

        assertEquals(1, operations().removePhotos(album, photos.subList(0, 1)).getSingle().blockingGet().getPhotoCount());
        JsonArray left = cloudAlbumItems(album);
        assertEquals(1, left.size());
        assertEquals(photos.get(1).getBackendId(), left.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void albumIsEditedThenDeleted() throws Exception {
        String album = cloudAlbum("Draft");
        PhotoManager.getAlbums().refreshAlbums().blockingAwait();

        // The last argument sets the album as shared for editing, which the returned item must
        // report, while the new description must reach the cloud.
        AlbumItem edited = operations().editAlbum(album, "Final", AlbumItem.Type.SIMPLE, true).getSingle().blockingGet();
        assertEquals("Final", edited.getDescription());
        assertTrue(edited.isSharedForEdit());
        assertEquals("Final", cloud("GET", "api/2/users/" + me() + "/photos/albums/" + album, null).get("description").getAsString());

        operations().deleteAlbums(Collections.singletonList(album)).getCompletable().blockingAwait();
        // After the delete, a refresh must leave no albums locally, and the cloud's album list
        // must be empty too.
        PhotoManager.getAlbums().refreshAlbums().blockingAwait();
        assertEquals(0, PhotoManager.getAlbums().getAlbumPages().blockingFirst().size());
        assertEquals(0, cloud("GET", "api/2/users/" + me() + "/photos/albums", null).getAsJsonObject("_embedded").getAsJsonArray("albums").size());
    }
}
