package com.evsatro.evsatro.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.files.activity.FilesPreviewActivity;
import com.evsatro.evsatro.ui.files.activity.SelectCloudFilesActivity;
import com.evsatro.evsatro.ui.files.activity.SelectCloudFolderActivity;
import com.evsatro.evsatro.ui.files.activity.SelectLocalFilesActivity;
import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity;
import com.evsatro.evsatro.ui.files.adapter.FilesAdapter;
import com.evsatro.evsatro.ui.files.fragments.BaseFilesFrg;
import com.evsatro.evsatro.ui.files.fragments.FilesHomeFrg;
import com.evsatro.evsatro.ui.files.fragments.local.BaseFilesFragment;
import com.evsatro.evsatro.ui.files.helper.FileActions;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.files.FileEntry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telkomsel.cloudmax.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cloudstub.CloudServer;

import io.realm.Realm;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The files screens' jobs, each through the dashboard's files screen as the app wires it, against the
 * server stand-in: the account's files are made on the server as another client of the account would.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesScreensTest {
    private static CloudServer server;
    private static int accounts;
    private final OkHttpClient http = new OkHttpClient();
    private String token;
    private DashboardActivity dash;
    private FilesHomeFrg home;

    @Before
    public void signedIn() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = CloudServer.shared();
        System.setProperty("cloud.base_url", server.baseUrl());
        CloudServer.Account account = server.account("+628120001" + String.format("%04d", ++accounts));
        token = server.issueToken(account);
        PreferencesStore prefs = ConnectionManager.getPrefs();
        prefs.setAuthToken(token);
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        try (Realm realm = FileManager.getInstance().getRealm()) {
            realm.executeTransaction(Realm::deleteAll);
        }
        assertTrue(FileActions.initSessionIfCredentialsPresent());
        // the device's storage has room
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(FileManager.getCache().getCachePath(true), 100000, 100000, 100000);
    }

    // ---- jobs ----

    @Test
    public void browseIntoAFolderAndBack() throws Exception {
        folder("/Docs");
        putFile("/Docs/a.txt", "a");
        putFile("/top.txt", "t");
        openFiles();
        await(() -> names().equals("[Docs, top.txt]"));
        click("Docs");
        await(() -> names().equals("[a.txt]"));
        assertEquals("/Docs", home.getCurrentPath());
        // the crumb of the root folder goes back up
        RecyclerView crumbs = home.requireView().findViewById(R.id.path);
        layout(crumbs);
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
        await(() -> names().equals("[report.pdf]"));
    }

    @Test
    public void createAFolder() throws Exception {
        openFiles();
        menu(R.id.menu_create_folder);
        submit("Music");
        await(() -> names().equals("[Music]"));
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
        assertEquals(404, status("/a.txt"));
        assertEquals(200, status("/b.txt"));
    }

    @Test
    public void move() throws Exception {
        folder("/Docs");
        putFile("/a.txt", "a");
        openFiles();
        await(() -> names().equals("[Docs, a.txt]"));
        select("a.txt");
        menu(R.id.menu_move);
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
        await(() -> gone("/a.txt"));
        select("b.txt");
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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        select("a.txt");
        menu(R.id.menu_share);
        String hash = await(() -> hash("/a.txt"));
        Intent chooser = await(() -> shadowOf(dash).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(hash));
        select("a.txt");
        menu(R.id.menu_unshare);
        await(() -> hash("/a.txt") == null);
    }

    @Test
    public void uploadTwoLocalFiles() throws Exception {
        openFiles();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Upload");
        dir.mkdirs();
        Files.write(new File(dir, "one.txt").toPath(), "first".getBytes());
        Files.write(new File(dir, "two.txt").toPath(), "second".getBytes());
        menu(R.id.menu_add_files);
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
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Saved");
        dir.mkdirs();
        openLocal((BaseFilesFragment) picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container), dir);
        picker.get().findViewById(R.id.btn_confirm).performClick();
        returnResult(picker.get());
        File saved = new File(dir, "a.txt");
        await(() -> saved.exists() && saved.length() == 12);
        assertEquals("content of a", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void previewAPictureAndStepToTheNext() throws Exception {
        putFile("/1.jpg", "one");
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
        ((ViewPager) view.findViewById(R.id.view_pager)).setCurrentItem(1);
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
        File local = new File(FileManager.getOffline().resolveLocalPath("/a.txt"));
        await(() -> local.exists());
        assertEquals("kept offline", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pickACloudFileForAnotherApp() throws Exception {
        putFile("/a.txt", "for the other app");
        putFile("/b.txt", "b");
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        assertEquals(SelectCloudFilesActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(getContent, 0).activityInfo.name);
        getContent.setClassName(RuntimeEnvironment.getApplication(), SelectCloudFilesActivity.class.getName());
        ActivityController<SelectCloudFilesActivity> picker = Robolectric.buildActivity(SelectCloudFilesActivity.class, getContent).setup();
        BaseFilesFrg list = (BaseFilesFrg) picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        await(() -> names(list).equals("[a.txt, b.txt]"));
        row(list, "a.txt").performClick();
        picker.get().findViewById(R.id.btn_confirm).performClick();
        ShadowActivity shadow = shadowOf(picker.get());
        await(() -> picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("com.telkomsel.cloudmax.provider", result.getData().getAuthority());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the file the URI names: the app's cached copy
        List<String> segments = result.getData().getPathSegments();
        assertEquals("a.txt", segments.get(segments.size() - 1));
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
        assertEquals("This field is empty", message());
        menu(R.id.menu_create_folder);
        submit("Docs");
        assertEquals("It already exists", message());
        assertEquals("[Docs]", names());
    }

    // ---- the screen ----

    private void openFiles() throws Exception {
        dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dash.openScreen(2, null);
        idle();
        Fragment root = dash.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        home = (FilesHomeFrg) root.getChildFragmentManager().findFragmentByTag("FILES_HOME");
        assertNotNull(home);
    }

    private String names() {
        return names(home);
    }

    private static String names(BaseFilesFrg list) {
        idle();
        List<String> names = new ArrayList<>();
        for (FileItem item : list.getFilesAdapter().getFiles()) names.add(item.getName());
        return names.toString();
    }

    private FileItem item(String name) {
        for (FileItem item : home.getFilesAdapter().getFiles()) if (item.getName().equals(name)) return item;
        throw new AssertionError("no row " + name);
    }

    private static View row(BaseFilesFrg list, String name) {
        FilesAdapter adapter = list.getFilesAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getFiles().size(); i++) if (adapter.getFiles().get(i).getName().equals(name)) position = i;
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        layout(rv);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_clickable);
    }

    private void click(String name) {
        row(home, name).performClick();
        idle();
    }

    private void select(String name) {
        row(home, name).performLongClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(dash).clickMenuItem(id);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(String text) {
        ((EditText) dialog().findViewById(R.id.input)).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(R.id.text)).getText().toString();
    }

    /** Takes the folder picker the screen started, opens folder name in it and confirms. */
    private void pickCloudFolder(String name) throws Exception {
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(SelectCloudFolderActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<SelectCloudFolderActivity> picker = Robolectric.buildActivity(SelectCloudFolderActivity.class, pick).setup();
        BaseFilesFrg list = (BaseFilesFrg) picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        await(() -> names(list).contains(name));
        row(list, name).performClick();
        await(() -> list.getCurrentPath().equals("/" + name));
        picker.get().findViewById(R.id.btn_confirm).performClick();
        returnResult(picker.get());
    }

    /** Hands a picker's result back to the screen that started it. */
    private void returnResult(Activity picker) {
        ShadowActivity shadow = shadowOf(picker);
        assertTrue(picker.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(dash).getNextStartedActivityForResult();
        shadowOf(dash).receiveResult(started != null ? started.intent : picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Opens folders of the local list, from the storage it shows, down to dir. */
    private static void openLocal(BaseFilesFragment list, File dir) {
        while (!dir.equals(com.evsatro.files.FileManager.Companion.currentFolder()) || com.evsatro.files.FileManager.Companion.isAtRoot()) {
            File step = null;
            for (FileEntry entry : list.getAdapter().getItems()) {
                File f = new File(entry.getPath());
                if ((dir.getPath() + "/").startsWith(f.getPath() + "/") && (step == null || f.getPath().length() > step.getPath().length())) step = f;
            }
            if (step == null) throw new AssertionError("no way down to " + dir + " in " + com.evsatro.files.FileManager.Companion.currentFolder());
            clickLocal(list, step);
        }
    }

    private static void clickLocal(BaseFilesFragment list, File file) {
        List<FileEntry> items = list.getAdapter().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath().equals(file.getPath())) {
                layout(list.getRecyclerView());
                list.getRecyclerView().scrollToPosition(i);
                layout(list.getRecyclerView());
                list.getRecyclerView().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.layout_clickable).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no local row " + file);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    // ---- the server, as another client of the account ----

    private String call(String method, String path, String json) throws Exception {
        Request.Builder b = new Request.Builder().url(server.baseUrl() + path).header("Mountbit-Auth", token);
        if (json != null) b.method(method, RequestBody.create(MediaType.parse("application/json"), json));
        try (Response r = http.newCall(b.build()).execute()) {
            return r.code() + " " + r.body().string();
        }
    }

    private void folder(String path) throws Exception {
        call("POST", "api/2/fileops/folder_create/", "{\"path\":\"" + path + "\",\"created\":1,\"modified\":1}");
    }

    private void putFile(String path, String content) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        String created = call("POST", "api/2/files/create/", "{\"path\":\"" + path + "\",\"overwrite\":true,\"atime\":1000,\"mtime\":1000,\"size\":" + data.length + "}");
        String fileId = JsonParser.parseString(created.substring(4)).getAsJsonObject().get("file_id").getAsString();
        Request put = new Request.Builder().url(server.baseUrl() + "api/2/files/upload/" + fileId)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), data)).build();
        http.newCall(put).execute().close();
        call("POST", "api/2/files/confirm/" + fileId + "/", "");
    }

    private int status(String path) throws Exception {
        return Integer.parseInt(call("GET", "api/2/metadata" + path + "/?listing=false&limit=0&offset=0", null).substring(0, 3));
    }

    /** Deleted: to the trash or for good. */
    private boolean gone(String path) throws Exception {
        return status(path) == 404 || meta(path).get("deleted").getAsBoolean();
    }

    private String hash(String path) throws Exception {
        JsonElement hash = meta(path).get("public_hash");
        return hash == null || hash.isJsonNull() ? null : hash.getAsString();
    }

    private JsonObject meta(String path) throws Exception {
        String r = call("GET", "api/2/metadata" + path + "/?listing=false&limit=0&offset=0", null);
        return JsonParser.parseString(r.substring(4)).getAsJsonObject();
    }
}
