/*
 * Checks the rules and failure paths of the files jobs: operations the server refuses, tasks that
 * fail, pending deletes, the search minimum, update conflicts, missing or cancelled downloads and
 * malformed push events. Each test puts data on the in-process server through FilesTestEnv, starts
 * the job through FileManager, and then either blocks on the returned Single through failure() or
 * polls Realm rows through field() inside await(). The dir folder under the app cache is the local
 * side for uploads and downloads.
 */
package com.evsatro.cloudikefiles.core;

import static com.evsatro.cloudikefiles.core.FilesTestEnv.await;
import static com.evsatro.cloudikefiles.core.FilesTestEnv.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.exception.ApiException;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.cloudikefiles.core.model.UploadTask;
import com.evsatro.cloudikefiles.core.upload.FileUploader;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;

/** The rules and error paths the files jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {
    private FilesTestEnv env;
    /**
     * Local folder under the app cache that uploads read from and downloads write to.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        env = new FilesTestEnv("+6281200000606");
        dir = new File(env.app.getCacheDir(), "rules");
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    private static Throwable failure(Single<FileItem> single) {
        try {
            // Blocks up to 20 seconds; when the time runs out, the TimeoutException comes back
            // through the same unwrapping as any other failure.
            single.timeout(20, TimeUnit.SECONDS).blockingGet();
        } catch (RuntimeException e) {
            // blockingGet wraps checked exceptions in a RuntimeException, so the cause is
            // returned; an HttpException is already unchecked and is returned itself.
            return e.getCause() != null && !(e instanceof HttpException) ? e.getCause() : e;
        }
        // Reached only when the Single succeeds, which makes the test fail.
        throw new AssertionError("no failure");
    }

    private static <T> T field(Class<T> type, String key, String path) {
        try (Realm realm = FileManager.getInstance().getRealm()) {
            // Unchecked casts let one helper query any model class by a single field.
            T row = (T) realm.where((Class) type).equalTo(key, path).findFirst();
            // Copied out of the store, so the row stays readable after the Realm closes; null when
            // no row matches.
            return row == null ? null : (T) realm.copyFromRealm((io.realm.RealmModel) row);
        }
    }

    @Test
    public void failedOperationErrsAndLeavesTheQueue() throws Exception {
        env.putFile("/a.txt", "a".getBytes());
        env.putFile("/b.txt", "b".getBytes());
        // Renaming onto an existing name; the server is expected to answer 409.
        Throwable error = failure(FileManager.getOperations().rename(item("/a.txt"), "b.txt"));
        assertEquals(409, ((HttpException) error).code());
        // The failed operation must not stay queued.
        assertTrue(FileManager.getOperations().getOperations().isEmpty());
        // The path is free again: a second request is a new operation, not the failed one.
        assertEquals("/c.txt", FileManager.getOperations().rename(item("/a.txt"), "c.txt").timeout(20, TimeUnit.SECONDS).blockingGet().getPath());
    }

    @Test
    public void failedTaskEndsInApiException() throws Exception {
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/full\",\"created\":1,\"modified\":1}");
        env.putFile("/full/x.txt", "x".getBytes());
        // The booleans are passed through as they are; the server task deleting a folder that
        // still holds a file is expected to fail.
        Throwable error = failure(FileManager.getOperations().deleteFile(item("/full"), true, false));
        assertTrue(String.valueOf(error), error instanceof ApiException && error.getMessage().startsWith("Operation error: "));
        // A 200 for the folder's metadata shows that it survived the failed task.
        assertTrue(env.call("GET", "api/2/metadata/full/?listing=false&limit=0&offset=0", null).startsWith("200"));
    }

    @Test
    public void pendingDeleteIsHiddenFromTheList() throws Exception {
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/gone\",\"created\":1,\"modified\":1}");
        env.putFile("/kept.txt", "k".getBytes());
        FileManager.getBrowser().fetchDirectory("/").blockingAwait(20, TimeUnit.SECONDS);
        AtomicReference<List<FileItem>> seen = new AtomicReference<>();
        FileManager.getBrowser().listDirectory("/").subscribe(seen::set);
        // Both the folder and the file are listed before the delete starts.
        await(() -> seen.get() != null && seen.get().size() == 2);
        Single<FileItem> delete = FileManager.getOperations().deleteFile(item("/gone"), false, false);
        // Checked before the delete is awaited, so the item has to disappear while the delete is
        // still pending.
        await(() -> seen.get().size() == 1 && seen.get().get(0).getPath().equals("/kept.txt"));
        // Then the delete itself has to succeed.
        delete.timeout(20, TimeUnit.SECONDS).blockingGet();
    }

    @Test
    public void searchNeedsTwoCharacters() throws Exception {
        env.putFile("/a.txt", "a".getBytes());
        AtomicReference<List<FileItem>> seen = new AtomicReference<>();
        FileManager.getBrowser().searchFiles(Observable.just("a"), "/").subscribe(seen::set);
        // A one-letter query gives an empty list even though a.txt matches it; await(seen::get)
        // returns the first list emitted.
        assertTrue(await(seen::get).isEmpty());
    }

    @Test
    public void updateOfChangedFileUploadsConflictCopy() throws Exception {
        env.putFile("/shared.txt", "server".getBytes());
        // The second upload moves the server copy past its first version before the local file is
        // queued.
        env.putFile("/shared.txt", "server again".getBytes());
        File local = new File(dir, "shared.txt");
        Files.write(local.toPath(), "mine".getBytes());
        FileManager.getUploader().enqueueFile(local.getPath(), "/", FileUploader.OverwriteMode.UPDATE);
        String listing = await(() -> {
            String l = env.call("GET", "api/2/metadata//?listing=true&limit=500&offset=0", null);
            return l.contains("shared_conflict_") ? l : null;
        });
        // The local text "mine" is 4 bytes; (?s) lets the pattern run across line breaks in the
        // listing.
        assertTrue(listing, listing.matches("(?s).*\"path\":\"/shared_conflict_\\d+\\.txt\",\"folder\":false,\"bytes\":4.*"));
        // 12 bytes is the length of "server again", so the server copy is kept.
        assertTrue(listing.contains("\"bytes\":12"));
    }

    @Test
    public void downloadOfMissingFileEndsInError() throws Exception {
        FileManager.getDownloader().download(item("/nothing.bin"), dir.getPath());
        await(() -> {
            // Polls the DownloadTask row by its source path until it reaches ERROR.
            DownloadTask t = field(DownloadTask.class, "sourcePath", "/nothing.bin");
            return t != null && t.getStatus().equals(DownloadTask.DownloadStatus.ERROR.name());
        });
        // No partial file is left in the target folder.
        assertFalse(new File(dir, "nothing.bin").exists());
        // Watching it afterwards ends in the error too, instead of waiting forever.
        FileManager.getDownloader().observeDownload(item("/nothing.bin")).test().awaitDone(5, TimeUnit.SECONDS).assertError(Exception.class);
    }

    @Test
    public void cancelDuringDownloadDropsThePartialFile() throws Exception {
        env.putFile("/slow.bin", TransfersTest.bytes(200_000));
        // Sets the account's files.slow flag on the server stub before the download starts.
        env.account.data.put("files.slow", true);
        FileManager.getDownloader().download(item("/slow.bin"), dir.getPath());
        await(() -> {
            DownloadTask t = field(DownloadTask.class, "sourcePath", "/slow.bin");
            // Waits for DOWNLOADING so the cancel lands in the middle of the transfer.
            return t != null && t.getStatus().equals(DownloadTask.DownloadStatus.DOWNLOADING.name());
        });
        FileManager.getDownloader().cancelByPath("/slow.bin");
        // A fixed pause of 3.5 seconds gives the cancel time to take effect before the folder is
        // checked.
        Thread.sleep(3500);
        // An empty folder prints as "[]"; a folder that did not exist would print "null" and fail
        // the check.
        assertEquals("[]", java.util.Arrays.toString(dir.list()));
    }

    @Test
    public void badEventsAreIgnored() throws Exception {
        env.putFile("/a.txt", "a".getBytes());
        FileManager.getBrowser().fetchDirectory("/").blockingAwait(20, TimeUnit.SECONDS);
        // A version that is not a number.
        FileManager.getWsEventHandler().handleEvent(new JSONObject("{\"type\":\"file_created\",\"path\":\"/a.txt\",\"version\":\"abc\"}"));
        // A folder event with no path.
        FileManager.getWsEventHandler().handleEvent(new JSONObject("{\"type\":\"folder_deleted\"}"));
        AtomicReference<List<FileItem>> seen = new AtomicReference<>();
        FileManager.getBrowser().listDirectory("/").subscribe(seen::set);
        // After both malformed events the listing still holds only /a.txt.
        assertEquals("/a.txt", await(() -> seen.get() != null && seen.get().size() == 1 ? seen.get() : null).get(0).getPath());
    }
}
