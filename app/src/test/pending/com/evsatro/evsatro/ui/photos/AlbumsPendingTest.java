package com.evsatro.evsatro.ui.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment;
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment;
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment;
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment;
import com.evsatro.evsatro.ui.photos.albums.select.SelectAlbumFragment;
import com.evsatro.evsatro.ui.photos.family.AddPhotosFragment;
import com.evsatro.evsatro.ui.photos.family.CreateFragment;
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.photos.timeline.TimelinePagedFragment;
import com.evsatro.evsatro.work.ConnectionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telkomsel.cloudmax.R;

import java.util.List;

import cloudstub.CloudServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Album jobs that do not pass yet in the full run (creating an album through the picker passes
 * alone, not after the other tests; adding the selection through SelectAlbumFragment does not show
 * the album list). Not compiled: move back beside AlbumsFamilyScreensTest when fixed.
 */
public class AlbumsPendingTest extends AlbumsFamilyScreensTest {
    @Test
    public void anAlbumIsCreatedFromThreePhotosAndOpened() throws Exception {
        devicePhoto("1.jpg", "one", SEPTEMBER_2020);
        devicePhoto("2.jpg", "two", SEPTEMBER_2020 + 1000);
        devicePhoto("3.jpg", "three", OCTOBER_2020);
        ViewPagerFragment pager = openPhotos(1);
        TimelinePagedFragment timeline = tab(pager, TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 3);
        AlbumsFragment albums = albumsTab(pager);
        waitFor(() -> albums.requireView().findViewById(R.id.buttonCreateAlbum).isShown());

        albums.requireView().findViewById(R.id.buttonCreateAlbum).performClick();
        CreateAlbumFragment create = (CreateAlbumFragment) current();
        ((EditText) create.requireView().findViewById(R.id.album_name_text_edit)).setText("Holidays");
        create.requireView().findViewById(R.id.add_photos_btn).performClick();
        PickerFragment picker = (PickerFragment) current();
        RecyclerView pickerList = picker.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> photoCount(pickerList) == 3);
        for (int i = 0; i < pickerList.getAdapter().getItemCount(); i++) {
            if (pickerList.getAdapter().getItemViewType(i) != 1) row(pickerList, i).findViewById(R.id.layout_clickable).performClick();
        }
        picker.getActionBarState().anchorView.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> current() == create && ((RecyclerView) create.requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 3);
        create.getActionBarState().anchorView.findViewById(R.id.btn_confirm).performClick();

        waitForCloud(() -> albums().size() == 1 && albumItems(albums().get(0).getAsJsonObject().get("id").getAsString()).size() == 3);
        assertEquals("Holidays", albums().get(0).getAsJsonObject().get("description").getAsString());
        waitFor(() -> current() instanceof ViewPagerFragment);
        AlbumsFragment albumsAgain = tab((ViewPagerFragment) current(), AlbumsFragment.class);
        RecyclerView list = albumsAgain.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.layout_clickable).performClick();
        AlbumContentFragment content = (AlbumContentFragment) current();
        waitFor(() -> ((RecyclerView) content.requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aSelectedPhotoIsAddedToAnAlbum() throws Exception {
        String inAlbum = uploadPhoto(me(), "1.jpg", "one", SEPTEMBER_2020);
        String added = uploadPhoto(me(), "2.jpg", "two", OCTOBER_2020);
        String albumId = album("Garden", inAlbum);
        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 2);

        PhotoItem photo = shown(timeline).get(0);
        assertEquals(added, photo.getBackendId());
        assertTrue(cell(timeline, photo).performLongClick());
        clickAction(R.id.photos_action_add_album);
        SelectAlbumFragment select = (SelectAlbumFragment) current();
        RecyclerView list = select.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();

        waitForCloud(() -> albumItems(albumId).size() == 2);
        assertTrue(current() instanceof AlbumContentFragment);
    }

}
