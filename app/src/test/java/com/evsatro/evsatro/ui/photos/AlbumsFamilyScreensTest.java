/*
 * Drives the albums and family screens end to end through the dashboard activity, then checks each
 * result on screen and by reading the cloud server over HTTP. The current, albumsTab and row
 * helpers find the visible screen, switch the pager tab and bind a list row. The album, albumItems
 * and albums helpers seed or read album state as the signed-in account through the inherited cloud
 * call. Each test seeds photos, opens a screen and taps through it. It then waits with waitFor or
 * waitForCloud, because the app's network work ends asynchronously. Tests acting as another
 * account swap the shared token field, so cloud calls go out under that account.
 */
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
import com.evsatro.evsatro.websocket.WebSocketManager;
import com.evsatro.evsatro.work.ConnectionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ApiConfig;
import com.telkomsel.cloudmax.R;

import java.util.List;

import cloudstub.CloudServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The albums and family screens' jobs through the dashboard, against the cloud server stand-in. */
public class AlbumsFamilyScreensTest extends PhotosScreensBase {

    /** The screen the photos root shows now. */
    Fragment current() {
        // The root comes from fragment_content. The looper is idled before its child manager is
        // read, so a screen pushed by the last click has been committed. Callers cast the result
        // directly, so a click that did not navigate fails with a ClassCastException.
        BaseRootFragment root = (BaseRootFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        idle();
        return root.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    AlbumsFragment albumsTab(ViewPagerFragment pager) {
        ((ViewPager) pager.requireView().findViewById(R.id.view_pager)).setCurrentItem(ViewPagerFragment.TAB_ALBUMS);
        idle();
        return tab(pager, AlbumsFragment.class);
    }

    static View row(RecyclerView list, int position) {
        // Scrolling and then laying out binds a holder at this position.
        // findViewHolderForAdapterPosition returns null for an unbound position, which would make
        // the itemView access throw.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Creates a simple album whose description is the given name, then adds the items in one
     * add_items operation. With no item ids the operation call is skipped. Answers the new album's
     * id.
     */
    String album(String name, String... itemIds) throws Exception {
        String id = cloud("POST", "api/2/users/" + me() + "/photos/albums/", "{\"description\":\"" + name + "\",\"type\":\"simple\"}").get("id").getAsString();
        if (itemIds.length > 0) {
            StringBuilder urls = new StringBuilder();
            // Each item is sent as its full item URL, not its bare id. For items a and b this
            // gives
            // "<base>api/2/users/<me>/photos/items/a","<base>api/2/users/<me>/photos/items/b". The
            // comma is left off only while the builder is still empty.
            for (String item : itemIds) urls.append(urls.length() == 0 ? "" : ",").append("\"").append(server.baseUrl()).append("api/2/users/").append(me()).append("/photos/items/").append(item).append("\"");
            cloud("POST", "api/2/users/" + me() + "/photos/albums/" + id + "/operations/", "{\"action\":\"add_items\",\"items\":[" + urls + "]}");
        }
        return id;
    }

    JsonArray albumItems(String albumId) throws Exception {
        return cloud("GET", "api/2/users/" + me() + "/photos/albums/" + albumId + "/items/", null).getAsJsonObject("_embedded").getAsJsonArray("items");
    }

    JsonArray albums() throws Exception {
        return cloud("GET", "api/2/users/" + me() + "/photos/albums/", null).getAsJsonObject("_embedded").getAsJsonArray("albums");
    }

    /**
     * Counts the adapter positions whose view type is not 1. For view types [1, 0, 0, 1, 0] the
     * count is 3.
     */
    static int photoCount(RecyclerView list) {
        int photos = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) != 1) photos++;
        }
        return photos;
    }

    // ---- jobs

    @Test
    public void anAlbumIsCreatedFromThreePhotosAndOpened() throws Exception {
        // Three camera photos: two a second apart and one a month later.
        devicePhoto("1.jpg", "one", SEPTEMBER_2020);
        devicePhoto("2.jpg", "two", SEPTEMBER_2020 + 1000);
        devicePhoto("3.jpg", "three", OCTOBER_2020);
        ViewPagerFragment pager = openPhotos(1);
        TimelinePagedFragment timeline = tab(pager, TimelinePagedFragment.class);
        // Waiting for all three on the timeline shows the gallery scan has ended before the albums
        // tab is used.
        waitFor(() -> shown(timeline).size() == 3);
        AlbumsFragment albums = albumsTab(pager);
        waitFor(() -> albums.requireView().findViewById(R.id.buttonCreateAlbum).isShown());

        // The create button pushes CreateAlbumFragment, which current() must now return.
        albums.requireView().findViewById(R.id.buttonCreateAlbum).performClick();
        CreateAlbumFragment create = (CreateAlbumFragment) current();
        ((EditText) create.requireView().findViewById(R.id.album_name_text_edit)).setText("Holidays");
        create.requireView().findViewById(R.id.add_photos_btn).performClick();
        PickerFragment picker = (PickerFragment) current();
        RecyclerView pickerList = picker.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> photoCount(pickerList) == 3);
        // Every position that photoCount counts is tapped. row lays the list out again for each
        // one, so positions below the first screen get bound too.
        for (int i = 0; i < pickerList.getAdapter().getItemCount(); i++) {
            if (pickerList.getAdapter().getItemViewType(i) != 1) row(pickerList, i).findViewById(R.id.layout_clickable).performClick();
        }
        // Confirm is in the picker's action bar anchor view, not in its fragment view. It should
        // return to the create screen, which then lists the three picked photos.
        picker.getActionBarState().anchorView.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> current() == create && ((RecyclerView) create.requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 3);
        create.getActionBarState().anchorView.findViewById(R.id.btn_confirm).performClick();

        // albums() is called afresh on each poll, so the check only holds once the album exists
        // and all three items have been added to it.
        waitForCloud(() -> albums().size() == 1 && albumItems(albums().get(0).getAsJsonObject().get("id").getAsString()).size() == 3);
        assertEquals("Holidays", albums().get(0).getAsJsonObject().get("description").getAsString());
        waitFor(() -> current() instanceof ViewPagerFragment);
        // The pager now shown is searched again for its albums tab, instead of reusing the earlier
        // reference.
        AlbumsFragment albumsAgain = tab((ViewPagerFragment) current(), AlbumsFragment.class);
        RecyclerView list = albumsAgain.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.layout_clickable).performClick();
        AlbumContentFragment content = (AlbumContentFragment) current();
        // The opened album content lists the same three photos.
        waitFor(() -> ((RecyclerView) content.requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aSelectedPhotoIsAddedToAnAlbum() throws Exception {
        // Two photos from another device; only the first goes into the album.
        String inAlbum = uploadPhoto(me(), "1.jpg", "one", SEPTEMBER_2020);
        String added = uploadPhoto(me(), "2.jpg", "two", OCTOBER_2020);
        String albumId = album("Garden", inAlbum);
        TimelinePagedFragment timeline = tab(openPhotos(1), TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 2);

        PhotoItem photo = shown(timeline).get(0);
        // Position 0 holds the October upload, so the timeline lists the newer photo first.
        assertEquals(added, photo.getBackendId());
        // The long click starts a selection, which makes the add-to-album action available.
        assertTrue(cell(timeline, photo).performLongClick());
        clickAction(R.id.photos_action_add_album);
        SelectAlbumFragment select = (SelectAlbumFragment) current();
        RecyclerView list = select.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Tapping the only album adds the selection to it.
        row(list, 0).performClick();

        waitForCloud(() -> albumItems(albumId).size() == 2);
        // After adding, the app shows that album's content.
        assertTrue(current() instanceof AlbumContentFragment);
    }

    @Test
    public void aPhotoIsRemovedFromAnAlbumAndTheAlbumDeleted() throws Exception {
        String kept = uploadPhoto(me(), "1.jpg", "one", SEPTEMBER_2020);
        String removed = uploadPhoto(me(), "2.jpg", "two", OCTOBER_2020);
        // The album starts with both photos.
        String albumId = album("Garden", kept, removed);
        AlbumsFragment albums = albumsTab(openPhotos(1));
        RecyclerView list = albums.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.layout_clickable).performClick();
        AlbumContentFragment content = (AlbumContentFragment) current();
        RecyclerView photos = content.requireView().findViewById(R.id.recycler_view);
        waitFor(() -> photos.getAdapter().getItemCount() == 2);

        // Row 0 is a long-pressed selection; the assertion below shows it was the removed, newer
        // photo.
        assertTrue(row(photos, 0).findViewById(R.id.layout_clickable).performLongClick());
        clickAction(R.id.album_action_remove_photos);
        waitForCloud(() -> albumItems(albumId).size() == 1);
        assertEquals(kept, albumItems(albumId).get(0).getAsJsonObject().get("id").getAsString());
        // The screen then drops the removed row as well.
        waitFor(() -> photos.getAdapter().getItemCount() == 1);

        // Delete is an options menu item of the activity, so it is clicked through the activity's
        // shadow rather than through a view.
        assertTrue(org.robolectric.Shadows.shadowOf(dashboard).clickMenuItem(R.id.album_action_delete));
        waitForCloud(() -> albums().size() == 0);
        // Deleting the album returns to the pager.
        waitFor(() -> current() instanceof ViewPagerFragment);
    }

    @Test
    public void aFamilyIsCreatedAndItsTimelineShown() throws Exception {
        // A dashboard is built here instead of through openPhotos, because openPhotos waits for a
        // pager under HOME, while this family-less account is shown CreateFragment.
        dashboard = org.robolectric.Robolectric.buildActivity(com.evsatro.evsatro.ui.DashboardActivity.class).setup().get();
        dashboard.openScreen(5, null);
        waitFor(() -> current() instanceof CreateFragment);
        CreateFragment create = (CreateFragment) current();

        create.requireView().findViewById(R.id.create_family_btn).performClick();
        waitFor(() -> current() instanceof AddPhotosFragment);
        // The family the app just created is the first entry of data.items.
        JsonObject family = cloud("GET", "api/2/users/" + me() + "/families", null).getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
        String familyId = family.get("id").getAsString();
        // Its photo is uploaded into the family profile, under the family id.
        uploadPhoto(familyId, "family.jpg", "all of us", SEPTEMBER_2020);
        // Skip is tapped only after the helper knows the family id.
        waitFor(PhotosHelper::hasFamilyId);
        current().requireView().findViewById(R.id.btn_skip).performClick();

        waitFor(() -> current() instanceof ViewPagerFragment);
        TimelinePagedFragment timeline = tab((ViewPagerFragment) current(), TimelinePagedFragment.class);
        waitFor(() -> shown(timeline).size() == 1);
        // The item's description carries the uploaded file name, not its content text.
        assertEquals("family.jpg", shown(timeline).get(0).getDescription());
    }

    @Test
    public void theOwnerRemovesAMember() throws Exception {
        // The signed-in account owns the new family.
        JsonObject family = cloud("POST", "api/2/users/" + me() + "/families", "{\"name\":\"Home\",\"inherit_albums\":false}");
        // A second account joins with the family's invite hash, under its own token. The owner's
        // token is restored afterwards.
        CloudServer.Account relative = server.account("+" + PHONES.incrementAndGet());
        String relativeToken = server.issueToken(relative);
        String ownToken = token;
        token = relativeToken;
        cloud("POST", "api/2/users/" + relative.id + "/families/join", "{\"invite_hash\":\"" + family.get("invite_hash").getAsString() + "\"}");
        token = ownToken;
        // The reload fetches the family, and the owner id in prefs shows it has been stored.
        PhotosHelper.reloadFamily();
        waitFor(() -> ConnectionManager.getPrefs().getProfileFamilyOwnerId() != null);
        ViewPagerFragment pager = openPhotos(5);

        pager.requireView().findViewById(R.id.family_members_btn).performClick();
        ManageFamilyFragment members = (ManageFamilyFragment) current();
        RecyclerView list = members.requireView().findViewById(R.id.recycler_view);
        // Two rows: the owner and the relative who joined.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View ownerRemove = null;
        View memberRemove = null;
        // Both rows read in one pass: a later listing rebinds the holders and may swap their rows
        layout(list);
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            View remove = row.findViewById(R.id.removeMember);
            // A row whose memberName shows the relative's id is the member's row; the other row is
            // the owner's.
            if (((android.widget.TextView) row.findViewById(R.id.memberName)).getText().toString().equals(String.valueOf(relative.id))) memberRemove = remove;
            else ownerRemove = remove;
        }
        // The owner's own remove button is hidden.
        assertEquals(View.GONE, ownerRemove.getVisibility());
        memberRemove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String familyId = family.get("id").getAsString();
        // The member list on the cloud shrinks to one once the confirmed removal has gone through.
        waitForCloud(() -> cloud("GET", "api/2/users/" + me() + "/families/" + familyId + "/members", null).getAsJsonObject("data").getAsJsonArray("items").size() == 1);
    }

    @Test
    public void aRevokedMemberIsShownTheFamilyCreationAgain() throws Exception {
        // This time another account owns the family, and the signed-in account joins it.
        CloudServer.Account owner = server.account("+" + PHONES.incrementAndGet());
        String ownToken = token;
        // token and ownerToken are both set, so the family below is created by the owner.
        String ownerToken = token = server.issueToken(owner);
        JsonObject family = cloud("POST", "api/2/users/" + owner.id + "/families", "{\"name\":\"Home\",\"inherit_albums\":false}");
        String familyId = family.get("id").getAsString();
        token = ownToken;
        // Joined as the signed-in account, under its own token again.
        cloud("POST", "api/2/users/" + me() + "/families/join", "{\"invite_hash\":\"" + family.get("invite_hash").getAsString() + "\"}");
        // Reloaded until a reload starts after the join (the app's start-up one may still run)
        waitFor(() -> {
            PhotosHelper.reloadFamily();
            return PhotosHelper.hasFamilyId();
        });
        // The family photos screen is opened while the account still has a family.
        openPhotos(5);
        // The live events, opened as at a start when signed in; the start's profile read is left out, since one landing
        // after the owner's change would store the old family again (as on a device, where it lands long before)
        WebSocketManager.instance.connect(ApiConfig.getBaseUrl().replaceAll("/$", ""), token);
        // The socket is open once its first frame (the quota) has come; it asks for nothing older
        waitFor(() -> ShadowLog.getLogsForTag("FsWsEventHandler").stream().anyMatch(item -> item.msg.contains("storage_info")));

        // The owner removes this member: the server tells the member's devices
        token = ownerToken;
        // The membership id is the family id and the member's id joined by a hyphen.
        cloud("DELETE", "api/2/users/" + owner.id + "/families/" + familyId + "/members/" + familyId + "-" + me(), null);
        // The app learns of the removal only from the socket event, and answers it by showing
        // family creation again.
        waitFor(() -> current() instanceof CreateFragment);
    }
}
