/*
 * Each test gets a new account on a CloudServer, and the app is signed in with that account's
 * token before any screen opens. Helpers then drive the dashboard's files screen and query the
 * same server over HTTP. The @Before method must run before openFiles, because the session is
 * built from the prefs it writes. openFiles fills dash and home, which names, item, click, select
 * and menu read. UI helpers idle the main looper after each action so posted work has run, and
 * await polls for results of background work. Server helpers send the app's token, so what they
 * create appears in the app's listings.
 */
package com.evsatro.evsatro.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.evsatro.StartJobsTest;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.evsatro.ui.files.activity.SelectCloudFolderActivity;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The files screens signed in to the server stand-in with a new account, the dashboard's files screen and the
 * account's files made on the server as another client of the account would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FilesScreensBase {
    /**
     * Static and shared by all test instances, but reassigned from StartJobsTest.server() in every
     * setup.
     */
    static CloudServer server;
    /**
     * Counts the accounts made in this JVM so each test signs up a different phone number: the
     * third setup formats 3 as "0003" and appends it to the fixed prefix.
     */
    static int accounts;
    private final OkHttpClient http = new OkHttpClient();
    /**
     * The token issued for this test's account, stored in the app's prefs and sent by call, so the
     * app and the helpers act as the same account.
     */
    String token;
    DashboardActivity dash;
    FilesHomeFrg home;

    @Before
    public void signedIn() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = StartJobsTest.server();
        CloudServer.Account account = server.account("+628120001" + String.format("%04d", ++accounts));
        token = server.issueToken(account);
        PreferencesStore prefs = ConnectionManager.getPrefs();
        prefs.setAuthToken(token);
        prefs.setProfileUserId(account.id);
        prefs.setAutoUploadTime(1L);
        // Empties the local Realm so rows cached by an earlier test cannot show in this test's
        // listings; try-with-resources closes this Realm instance afterwards.
        try (Realm realm = FileManager.getInstance().getRealm()) {
            realm.executeTransaction(Realm::deleteAll);
        }
        // Builds the app's session from the token and user id stored just above, so it must come
        // after those writes; setup fails here if the call returns false.
        assertTrue(FileActions.initSessionIfCredentialsPresent());
        // the device's storage has room
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(), 100000, 100000, 100000);
        // The cache path gets its own registered stats, separate from those of the external files
        // dir's parent.
        ShadowStatFs.registerStats(FileManager.getCache().getCachePath(true), 100000, 100000, 100000);
    }

    // ---- the screen ----

    void openFiles() throws Exception {
        dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dash.openScreen(2, null);
        // Idling after openScreen lets the fragment transactions it posts commit before the
        // lookups below.
        idle();
        Fragment root = dash.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // The files home is a child of the content fragment, found by its tag; the assertion fails
        // setup here instead of leaving a null home for later helpers.
        home = (FilesHomeFrg) root.getChildFragmentManager().findFragmentByTag("FILES_HOME");
        assertNotNull(home);
    }

    String names() {
        return names(home);
    }

    /**
     * Idles first so pending adapter updates land, then returns the names in adapter order as
     * List.toString, for example "[Docs, a.txt]", which tests compare as whole strings.
     */
    static String names(BaseFilesFrg list) {
        idle();
        List<String> names = new ArrayList<>();
        for (FileItem item : list.getFilesAdapter().getFiles()) names.add(item.getName());
        return names.toString();
    }

    FileItem item(String name) {
        // Reads home's current adapter data and fails with the name when no row matches.
        for (FileItem item : home.getFilesAdapter().getFiles()) if (item.getName().equals(name)) return item;
        throw new AssertionError("no row " + name);
    }

    static View row(BaseFilesFrg list, String name) {
        FilesAdapter adapter = list.getFilesAdapter();
        int position = -1;
        // Keeps the last position whose name matches; a name that is not listed leaves -1, the
        // holder lookup then finds nothing and the call below throws.
        for (int i = 0; i < adapter.getFiles().size(); i++) if (adapter.getFiles().get(i).getName().equals(name)) position = i;
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        // Measuring and laying out the list is what makes it bind view holders for the rows.
        layout(rv);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_clickable);
    }

    void click(String name) {
        row(home, name).performClick();
        idle();
    }

    void select(String name) {
        // A long click starts a selection; a later click on another row adds that row to it, as
        // the rules test relies on.
        row(home, name).performLongClick();
        idle();
    }

    void menu(int id) {
        // Clicks the item through the activity's shadow, so it goes through the dashboard's own
        // options-menu handling.
        shadowOf(dash).clickMenuItem(id);
        idle();
    }

    static AlertDialog dialog() {
        // Always the most recently shown dialog, so submit, confirm and message act on whichever
        // dialog opened last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void submit(String text) {
        ((EditText) dialog().findViewById(R.id.input)).setText(text);
        // Presses the positive button after the text is set, then idles so the dialog's handling
        // has run before the next step.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String message() {
        // Reads the text view of the latest dialog, where the tests read refusal messages.
        return ((TextView) dialog().findViewById(R.id.text)).getText().toString();
    }

    /** Takes the folder picker the screen started, opens folder name in it and confirms. */
    void pickCloudFolder(String name) throws Exception {
        // The started picker is not launched for the test; its intent is taken from the
        // dashboard's queue and the picker is built from it by hand.
        Intent pick = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(SelectCloudFolderActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<SelectCloudFolderActivity> picker = Robolectric.buildActivity(SelectCloudFolderActivity.class, pick).setup();
        BaseFilesFrg list = (BaseFilesFrg) picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // Waits for the picker's own listing to contain the folder, opens it, and waits until its
        // path is that folder under the root, for example "/Docs".
        await(() -> names(list).contains(name));
        row(list, name).performClick();
        await(() -> list.getCurrentPath().equals("/" + name));
        // the picker's listing of "/" has ended: the move's refetch of "/" would join it and miss the change
        FileManager.getBrowser().fetchDirectory("/").blockingAwait();
        // Confirming makes the picker finish with a result, which returnResult then hands back to
        // the dashboard.
        picker.get().findViewById(R.id.btn_confirm).performClick();
        returnResult(picker.get());
    }

    /** Hands a picker's result back to the screen that started it. */
    void returnResult(Activity picker) {
        ShadowActivity shadow = shadowOf(picker);
        // The picker must already be finishing, or there is no result to hand back.
        assertTrue(picker.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(dash).getNextStartedActivityForResult();
        // The result goes back under the intent of the next queued start-for-result when one
        // exists, otherwise under the picker's own intent, with the picker's result code and data;
        // the idle lets the screen act on it.
        shadowOf(dash).receiveResult(started != null ? started.intent : picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Opens folders of the local list, from the storage it shows, down to dir. */
    static void openLocal(BaseFilesFragment list, File dir) {
        // Loops until the local browser stands in dir and not at its root. Each pass clicks the
        // listed entry whose path is the longest prefix of dir. From a storage root /s, the path
        // /s/Upload is reached by clicking /s/Upload in /s. Appending "/" to both paths keeps
        // /s/Up from matching /s/Upload.
        while (!dir.equals(com.evsatro.files.FileManager.Companion.currentFolder()) || com.evsatro.files.FileManager.Companion.isAtRoot()) {
            File step = null;
            for (FileEntry entry : list.getAdapter().getItems()) {
                File f = new File(entry.getPath());
                if ((dir.getPath() + "/").startsWith(f.getPath() + "/") && (step == null || f.getPath().length() > step.getPath().length())) step = f;
            }
            // Fails with both paths when no listed entry leads toward dir, which would otherwise
            // loop forever.
            if (step == null) throw new AssertionError("no way down to " + dir + " in " + com.evsatro.files.FileManager.Companion.currentFolder());
            clickLocal(list, step);
        }
    }

    static void clickLocal(BaseFilesFragment list, File file) {
        List<FileEntry> items = list.getAdapter().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath().equals(file.getPath())) {
                // Lays out before and after scrolling so the entry's view holder is bound at
                // position i before the click.
                layout(list.getRecyclerView());
                list.getRecyclerView().scrollToPosition(i);
                layout(list.getRecyclerView());
                list.getRecyclerView().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.layout_clickable).performClick();
                idle();
                return;
            }
        }
        // Reached only when no listed entry has exactly this path.
        throw new AssertionError("no local row " + file);
    }

    static void layout(View view) {
        // Measures and lays out at a fixed 1080 by 4000 pixel size, since these views are not
        // given a size by a window in the test.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    static void idle() {
        // Runs the main looper's pending tasks; helpers call it after each action so posted UI
        // work has happened before they read the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T await(Callable<T> value) throws Exception {
        // Polls about every 20 ms, idling first, until value returns something that is neither
        // null nor Boolean.FALSE, and returns it. It works for both conditions and looked-up
        // objects. After 20 seconds it fails, and an exception from value ends the wait at once.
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

    String call(String method, String path, String json) throws Exception {
        // Sends the test's token in the auth header; a body and method are set only when json is
        // non-null, so a null json leaves the builder's default GET.
        Request.Builder b = new Request.Builder().url(server.baseUrl() + path).header("Mountbit-Auth", token);
        if (json != null) b.method(method, RequestBody.create(MediaType.parse("application/json"), json));
        try (Response r = http.newCall(b.build()).execute()) {
            // Returns the status code and body joined by a space, for example "200 {...}"; callers
            // drop the first four characters to get the JSON, which holds for three-digit codes.
            return r.code() + " " + r.body().string();
        }
    }

    void folder(String path) throws Exception {
        // Creates the folder on the server with created and modified times of 1; the reply is not
        // checked.
        call("POST", "api/2/fileops/folder_create/", "{\"path\":\"" + path + "\",\"created\":1,\"modified\":1}");
    }

    void putFile(String path, String content) throws Exception {
        putFile(path, content.getBytes(StandardCharsets.UTF_8));
    }

    void putFile(String path, byte[] data) throws Exception {
        // Uploading takes three requests: create returns a file_id, the bytes are PUT to that id,
        // then confirm finishes the file. overwrite is true, so putting to an existing path
        // replaces its content.
        String created = call("POST", "api/2/files/create/", "{\"path\":\"" + path + "\",\"overwrite\":true,\"atime\":1000,\"mtime\":1000,\"size\":" + data.length + "}");
        // substring(4) strips the status and space that call puts before the body.
        String fileId = JsonParser.parseString(created.substring(4)).getAsJsonObject().get("file_id").getAsString();
        Request put = new Request.Builder().url(server.baseUrl() + "api/2/files/upload/" + fileId)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), data)).build();
        // The PUT's response is closed without its status being checked.
        http.newCall(put).execute().close();
        call("POST", "api/2/files/confirm/" + fileId + "/", "");
    }

    int status(String path) throws Exception {
        // The status code is the first three characters of call's result; tests read 404 as no
        // such path and 200 as present.
        return Integer.parseInt(call("GET", "api/2/metadata" + path + "/?listing=false&limit=0&offset=0", null).substring(0, 3));
    }

    /** Deleted: to the trash or for good. */
    boolean gone(String path) throws Exception {
        // A 404 and a true deleted flag both count as gone; meta is only requested when the status
        // is not 404.
        return status(path) == 404 || meta(path).get("deleted").getAsBoolean();
    }

    String hash(String path) throws Exception {
        JsonElement hash = meta(path).get("public_hash");
        // Null when the metadata has no public_hash or it is JSON null; tests read that as the
        // file having no link.
        return hash == null || hash.isJsonNull() ? null : hash.getAsString();
    }

    JsonObject meta(String path) throws Exception {
        String r = call("GET", "api/2/metadata" + path + "/?listing=false&limit=0&offset=0", null);
        // Parses the body after the status prefix; a non-JSON error body would throw here.
        return JsonParser.parseString(r.substring(4)).getAsJsonObject();
    }
}
