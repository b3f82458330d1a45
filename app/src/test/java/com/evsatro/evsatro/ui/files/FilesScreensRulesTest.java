/*
 * Checks the rules the files screen keeps, each on a new account from FilesScreensBase. These
 * cover the options shown for no selection, one file, several files and a folder, and a rename the
 * server refuses, which shows its message and leaves the file. They also cover the order in which
 * back unwinds selection, search and folder, offline mode, distinct thumbnail colours per kind,
 * and the cache folder name.
 */
package com.evsatro.evsatro.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evsatro.evsatro.RateFragment;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.evsatro.ui.files.fragments.BaseFilesFrg;
import com.evsatro.evsatro.ui.files.helper.FileCache;
import com.telkomsel.cloudmax.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the files screens' jobs rest on: the actions a selection allows, the server's refusals,
 * back, and the offline list.
 */
public class FilesScreensRulesTest extends FilesScreensBase {
    // ---- rules ----

    @Test
    public void theMenuOffersWhatTheSelectionAllows() throws Exception {
        folder("/Docs");
        putFile("/a.txt", "a");
        putFile("/b.txt", "b");
        openFiles();
        // Listings are awaited because the first fetch from the server completes after openFiles
        // returns.
        await(() -> names().equals("[Docs, a.txt, b.txt]"));
        assertEquals("[menu_search, menu_create_folder, menu_offline, menu_add_files, menu_add_media]", visibleItems());
        select("a.txt");
        assertEquals("[menu_rename, menu_delete, menu_move, menu_copy, menu_share, menu_fav_add, menu_export_export, menu_export_save]", visibleItems());
        // several: no rename or link; a folder: nothing a file alone allows
        click("b.txt");
        assertEquals("[menu_delete, menu_move, menu_copy, menu_fav_add, menu_export_export, menu_export_save]", visibleItems());
        // With a selection open, clicking the folder adds it to the selection instead of opening
        // it, leaving only the actions a folder allows.
        click("Docs");
        assertEquals("[menu_delete, menu_move, menu_copy]", visibleItems());
    }

    @Test
    public void aRefusalOfTheServerShowsItsMessage() throws Exception {
        putFile("/a.txt", "a");
        openFiles();
        await(() -> names().equals("[a.txt]"));
        // another client takes the name after the list was shown
        putFile("/b.txt", "b");
        // The rename runs against the list shown before b.txt existed, so the name clash is caught
        // by the server.
        select("a.txt");
        menu(R.id.menu_rename);
        submit("b.txt");
        // The refusal comes back after a round trip, so the test waits for a dialog that has a
        // text view.
        await(() -> dialog().findViewById(R.id.text) != null);
        assertEquals("It already exists", message());
        // The refused rename leaves a.txt in place on the server.
        assertEquals(200, status("/a.txt"));
    }

    @Test
    public void backLeavesTheSelectionThenTheSearchThenGoesUp() throws Exception {
        folder("/Docs");
        putFile("/Docs/a.txt", "a");
        openFiles();
        await(() -> names().equals("[Docs]"));
        click("Docs");
        await(() -> names().equals("[a.txt]"));
        RateFragment root = (RateFragment) dash.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        select("a.txt");
        // The first back ends multiple choice, the second leaves search while staying in /Docs,
        // and the third goes up to the root.
        dash.onBackPressed();
        assertFalse(home.getFilesAdapter().getItemListener().isMultipleChoice());
        menu(R.id.menu_search);
        dash.onBackPressed();
        assertEquals(BaseFilesFrg.Mode.NORMAL, home.getMode());
        assertEquals("/Docs", home.getCurrentPath());
        dash.onBackPressed();
        assertEquals("/", home.getCurrentPath());
        await(() -> names().equals("[Docs]"));
        // At the root with nothing open, the content fragment no longer consumes back.
        assertFalse(root.onBackPressed());
    }

    @Test
    public void theOfflineListShowsTheFilesKeptOffline() throws Exception {
        folder("/Docs");
        putFile("/Docs/a.txt", "a");
        putFile("/b.txt", "b");
        openFiles();
        await(() -> names().equals("[Docs, b.txt]"));
        click("Docs");
        await(() -> names().equals("[a.txt]"));
        select("a.txt");
        menu(R.id.menu_fav_add);
        // The offline copy must be available before switching to the offline list, which then
        // shows it.
        await(() -> item("a.txt").getOfflineStatus() == FileItem.OfflineStatus.AVAILABLE);
        menu(R.id.menu_offline);
        await(() -> names().equals("[a.txt]") && item("a.txt").getOfflineStatus() == FileItem.OfflineStatus.AVAILABLE);
        assertEquals(BaseFilesFrg.Mode.OFFLINE, home.getMode());
    }

    @Test
    public void eachKindOfFileShowsItsOwnColour() throws Exception {
        folder("/Docs");
        // Fourteen files plus the Docs folder make 15 rows.
        for (String name : "a.bin b.zip c.mp3 d.odt e.docx f.txt g.epub h.pdf i.jpg j.odp k.pptx l.ods m.xlsx n.mp4".split(" ")) putFile("/" + name, "x");
        openFiles();
        await(() -> names().contains("n.mp4"));
        Set<Integer> colours = new HashSet<>();
        for (FileItem item : home.getFilesAdapter().getFiles()) {
            ImageView thumb = row(home, item.getName()).findViewById(R.id.thumb);
            // Samples one pixel of each row's thumbnail; 15 distinct values across 15 rows means
            // no two rows share a colour.
            colours.add(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(20, 20));
        }
        assertEquals(15, colours.size());
    }

    @Test
    public void aFilesCacheFolderIsNamedByTheWholeMd5OfItsPath() throws Exception {
        putFile("/a.txt", "a");
        openFiles();
        await(() -> names().equals("[a.txt]"));
        // md5("/a.txt") has a byte below 0x10, which keeps its leading zero
        assertTrue(FileCache.companion.getCacheDir(item("a.txt")).getName().startsWith("9006f38d4e95b6c190dd066845c9487d_"));
    }

    private String visibleItems() {
        android.view.Menu menu = shadowOf(dash).getOptionsMenu();
        // The dashboard prepares the menu for its current state before visibility is read, so the
        // list reflects the current selection and mode.
        dash.onPrepareOptionsMenu(menu);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Lists the visible items' resource entry names in menu order.
            if (menu.getItem(i).isVisible()) ids.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(menu.getItem(i).getItemId()));
        }
        return ids.toString();
    }
}
