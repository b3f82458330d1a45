/*
 * Runs each user job of the files screen end to end on a new account from FilesScreensBase. Data
 * is made on the server with the HTTP helpers, and the job is driven through the dashboard's files
 * screen, its pickers and its preview. Outcomes are checked on the screen and on the server or the
 * device's files. Pickers are built from the intents the screen starts, and their results go back
 * through returnResult. Background work is waited out with await.
 */
package com.evsatro.evsatro.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.evsatro.ui.files.activity.FilesPreviewActivity;
import com.evsatro.evsatro.ui.files.activity.SelectCloudFilesActivity;
import com.evsatro.evsatro.ui.files.activity.SelectLocalFilesActivity;
import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity;
import com.evsatro.evsatro.ui.files.fragments.BaseFilesFrg;
import com.evsatro.evsatro.ui.files.fragments.local.BaseFilesFragment;
import com.telkomsel.cloudmax.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The files screens' jobs, each through the dashboard's files screen as the app wires it, against the
 * server stand-in: the account's files are made on the server as another client of the account would.
 */
public class FilesScreensTest extends FilesScreensBase {
    // ---- jobs ----

    @Test
    public void browseIntoAFolderAndBack() throws Exception {
        folder("/Docs");
        putFile("/Docs/a.txt", "a");
        putFile("/top.txt", "t");
        openFiles();
        // Folders are listed before files.
        await(() -> names().equals("[Docs, top.txt]"));
        click("Docs");
        await(() -> names().equals("[a.txt]"));
        assertEquals("/Docs", home.getCurrentPath());
        // the crumb of the root folder goes back up
        RecyclerView crumbs = home.requireView().findViewById(R.id.path);
        layout(crumbs);
        // Position 0 of the path crumbs is the root crumb.
        crumbs.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> names().equals("[Docs, top.txt]"));
        assertEquals("/", home.getCurrentPath());
    }

    @Test
    public void search() throws Exception {
        folder("/Docs");
        putFile("/Docs/report.pdf", "r");
        putFile("/photo.jpg", "p");
        openFiles();
        await(() -> names().equals("[Docs, photo.jpg]"));
        menu(R.id.menu_search);
        assertEquals(BaseFilesFrg.Mode.SEARCH, home.getMode());
        ((EditText) home.requireView().findViewById(R.id.search_input)).setText("report");
        // The results include report.pdf from /Docs while the screen stands at the root, and
        // photo.jpg drops out.
        await(() -> names().equals("[report.pdf]"));
    }

    @Test
    public void createAFolder() throws Exception {
        openFiles();
        menu(R.id.menu_create_folder);
        submit("Music");
        await(() -> names().equals("[Music]"));
        // The server's metadata marks the new entry as a folder.
        assertTrue(meta("/Music").get("folder").getAsBoolean());
    }

    @Test
    public void rename() throws Exception {
        putFile("/a.txt", "a");
        openFiles();
        await(() -> names().equals("[a.txt]"));
        select("a.txt");
        menu(R.id.menu_rename);
        submit("b.txt");
        await(() -> names().equals("[b.txt]"));
        // The old path gives 404 and the new one 200, so the rename took effect on the server and
        // not only in the list.
        assertEquals(404, status("/a.txt"));
        assertEquals(200, status("/b.txt"));
        // a pasted name loses the characters not allowed in file names
        select("b.txt");
        menu(R.id.menu_rename);
        submit("b/c.txt");
        // "b/c.txt" becomes "bc.txt": the slash is dropped, and nothing is made under a folder b.
        await(() -> names().equals("[bc.txt]"));
        assertEquals(200, status("/bc.txt"));
        assertEquals(404, status("/b/c.txt"));
    }

    @Test
    public void move() throws Exception {
        folder("/Docs");
        putFile("/a.txt", "a");
        openFiles();
        await(() -> names().equals("[Docs, a.txt]"));
        select("a.txt");
        menu(R.id.menu_move);
        // Move opens the cloud folder picker; after its result returns, a.txt leaves the root
        // listing and exists only at /Docs/a.txt.
        pickCloudFolder("Docs");
        await(() -> names().equals("[Docs]"));
        assertEquals(200, status("/Docs/a.txt"));
        assertEquals(404, status("/a.txt"));
    }

    @Test
    public void copy() throws Exception {
        folder("/Docs");
        putFile("/a.txt", "a");
        openFiles();
        await(() -> names().equals("[Docs, a.txt]"));
        select("a.txt");
        menu(R.id.menu_copy);
        pickCloudFolder("Docs");
        // Copy leaves the root listing as it was, so the test waits on the server for the new path
        // instead.
        await(() -> status("/Docs/a.txt") == 200);
        assertEquals(200, status("/a.txt"));
    }

    @Test
    public void deleteOneAndSeveral() throws Exception {
        putFile("/a.txt", "a");
        putFile("/b.txt", "b");
        putFile("/c.txt", "c");
        openFiles();
        await(() -> names().equals("[a.txt, b.txt, c.txt]"));
        select("a.txt");
        menu(R.id.menu_delete);
        confirm();
        await(() -> names().equals("[b.txt, c.txt]"));
        // gone accepts either a trashed or a removed file, and deletion may finish after the row
        // disappears.
        await(() -> gone("/a.txt"));
        select("b.txt");
        // select starts the selection on b.txt and click adds c.txt, so one confirm deletes both.
        click("c.txt");
        menu(R.id.menu_delete);
        confirm();
        await(() -> names().equals("[]"));
        await(() -> gone("/b.txt") && gone("/c.txt"));
    }

    @Test
    public void shareAndUnshareALink() throws Exception {
        putFile("/a.txt", "a");
        openFiles();
        await(() -> names().equals("[a.txt]"));
        // a messenger on the device takes shared text
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.ShareActivity";
        // Registers an activity that resolves ACTION_SEND of text/plain, so sharing has a target
        // on the device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        select("a.txt");
        menu(R.id.menu_share);
        // Sharing gives the file a public hash on the server; the chooser wraps a send intent
        // whose text ends with that hash.
        String hash = await(() -> hash("/a.txt"));
        Intent chooser = await(() -> shadowOf(dash).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(hash));
        select("a.txt");
        // With a link in place, menu_unshare removes it, which clears the hash on the server.
        menu(R.id.menu_unshare);
        await(() -> hash("/a.txt") == null);
    }

    @Test
    public void uploadTwoLocalFiles() throws Exception {
        openFiles();
        // The folder is under the app's external files dir, whose parent the base registered as
        // having room.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Upload");
        dir.mkdirs();
        Files.write(new File(dir, "one.txt").toPath(), "first".getBytes());
        Files.write(new File(dir, "two.txt").toPath(), "second".getBytes());
        menu(R.id.menu_add_files);
        // Adding files starts the local files picker for a result; it is built from that intent.
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        ActivityController<SelectLocalFilesActivity> picker = Robolectric.buildActivity(SelectLocalFilesActivity.class, pick).setup();
        // from the storage list down to the folder, then check both files
        BaseFilesFragment list = (BaseFilesFragment) picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        openLocal(list, dir);
        clickLocal(list, new File(dir, "one.txt"));
        clickLocal(list, new File(dir, "two.txt"));
        picker.get().findViewById(R.id.btn_confirm).performClick();
        returnResult(picker.get());
        await(() -> status("/one.txt") == 200 && status("/two.txt") == 200);
        // 6 is the byte length of "second", so the whole content reached the server.
        assertEquals(6, meta("/two.txt").get("bytes").getAsLong());
    }

    @Test
    public void downloadToTheDevice() throws Exception {
        putFile("/a.txt", "content of a");
        openFiles();
        await(() -> names().equals("[a.txt]"));
        select("a.txt");
        menu(R.id.menu_export_save);
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        ActivityController<SelectLocalFolderActivity> picker = Robolectric.buildActivity(SelectLocalFolderActivity.class, pick).setup();
        // The target folder is made before browsing, so openLocal can find it in the picker.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Saved");
        dir.mkdirs();
        openLocal((BaseFilesFragment) picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container), dir);
        picker.get().findViewById(R.id.btn_confirm).performClick();
        returnResult(picker.get());
        File saved = new File(dir, "a.txt");
        // 12 is the byte length of "content of a"; the file counts as saved only once it has that
        // length.
        await(() -> saved.exists() && saved.length() == 12);
        assertEquals("content of a", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void previewAPictureAndStepToTheNext() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 6 JPEG is made with ImageIO so the shown picture's aspect ratio can be checked
        // against 8/6.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        putFile("/1.jpg", jpeg.toByteArray());
        // 2.jpg holds text, yet with its name it is still a preview page, while notes.txt is left
        // out, giving "1 of 2".
        putFile("/2.jpg", "two");
        putFile("/notes.txt", "n");
        openFiles();
        await(() -> names().equals("[1.jpg, 2.jpg, notes.txt]"));
        click("1.jpg");
        Intent preview = shadowOf(dash).getNextStartedActivity();
        assertEquals(FilesPreviewActivity.class.getName(), preview.getComponent().getClassName());
        FilesPreviewActivity activity = Robolectric.buildActivity(FilesPreviewActivity.class, preview).setup().get();
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("preview");
        View view = fragment.requireView();
        assertEquals("1.jpg", ((TextView) view.findViewById(R.id.metaTitle)).getText().toString());
        assertEquals("1 of 2", ((TextView) view.findViewById(R.id.metaCount)).getText().toString());
        layout(view);
        // After layout, the count sits below the title, not beside or over it.
        assertTrue(view.findViewById(R.id.metaCount).getTop() >= view.findViewById(R.id.metaTitle).getBottom());
        // the picture from the cloud, without a local copy
        ImageView picture = view.findViewById(R.id.preview);
        // Waits for the picture fetched from the server; its intrinsic size keeps the 8:6 ratio
        // within 0.01.
        Drawable shown = await(() -> picture.getDrawable());
        assertEquals(8 / 6f, shown.getIntrinsicWidth() / (float) shown.getIntrinsicHeight(), 0.01f);
        // the action row's buttons carry their words
        assertEquals("Delete Share link More", view.findViewById(R.id.menuRemove).getContentDescription() + " "
                + view.findViewById(R.id.menuShare).getContentDescription() + " " + view.findViewById(R.id.menuMore).getContentDescription());
        ((ViewPager) view.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Changing the pager's page updates the title and count to the second picture.
        idle();
        assertEquals("2.jpg", ((TextView) view.findViewById(R.id.metaTitle)).getText().toString());
        assertEquals("2 of 2", ((TextView) view.findViewById(R.id.metaCount)).getText().toString());
    }

    @Test
    public void makeAFileAvailableOffline() throws Exception {
        putFile("/a.txt", "kept offline");
        openFiles();
        await(() -> names().equals("[a.txt]"));
        select("a.txt");
        menu(R.id.menu_fav_add);
        await(() -> item("a.txt").getOfflineStatus() == FileItem.OfflineStatus.AVAILABLE);
        // The offline copy's path comes from the offline store, and the test waits for the file
        // before reading it.
        File local = new File(FileManager.getOffline().resolveLocalPath("/a.txt"));
        await(() -> local.exists());
        assertEquals("kept offline", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pickACloudFileForAnotherApp() throws Exception {
        putFile("/a.txt", "for the other app");
        putFile("/b.txt", "b");
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The GET_CONTENT intent resolves to SelectCloudFilesActivity through the manifest; it is
        // then pointed at that class so the test can build it.
        assertEquals(SelectCloudFilesActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(getContent, 0).activityInfo.name);
        getContent.setClassName(RuntimeEnvironment.getApplication(), SelectCloudFilesActivity.class.getName());
        ActivityController<SelectCloudFilesActivity> picker = Robolectric.buildActivity(SelectCloudFilesActivity.class, getContent).setup();
        BaseFilesFrg list = (BaseFilesFrg) picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        await(() -> names(list).equals("[a.txt, b.txt]"));
        row(list, "a.txt").performClick();
        picker.get().findViewById(R.id.btn_confirm).performClick();
        ShadowActivity shadow = shadowOf(picker.get());
        // The picker finishes after its confirm work completes, so the test waits for it.
        await(() -> picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The result is a content URI of the app's provider, with read permission granted to the
        // receiving app.
        assertEquals("com.telkomsel.cloudmax.provider", result.getData().getAuthority());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the file the URI names: the app's cached copy
        List<String> segments = result.getData().getPathSegments();
        assertEquals("a.txt", segments.get(segments.size() - 1));
        // The last two path segments name the cache subfolder and the file, which together locate
        // the cached copy under the cache path.
        File file = new File(FileManager.getCache().getCachePath(true) + segments.get(segments.size() - 2), "a.txt");
        assertEquals("for the other app", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anEmptyNameAndANameThatExistsAreRefused() throws Exception {
        folder("/Docs");
        openFiles();
        await(() -> names().equals("[Docs]"));
        menu(R.id.menu_create_folder);
        submit("  ");
        // A name of only spaces counts as empty and is refused.
        assertEquals("This field is empty", message());
        menu(R.id.menu_create_folder);
        submit("Docs");
        assertEquals("It already exists", message());
        // After both refusals the list still shows only Docs.
        assertEquals("[Docs]", names());
    }
}
