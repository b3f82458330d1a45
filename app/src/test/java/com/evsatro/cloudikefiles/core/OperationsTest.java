/*
 * Drives each file operation of FileManager.getOperations() against a stub cloud held by a
 * FilesTestEnv, then checks both the returned FileItem and what the cloud's metadata endpoint
 * reports for the affected paths. Each test builds a fresh environment in setUp and stops it in
 * tearDown, so files and folders never carry over between tests. Operations that return a Single
 * are waited on through done, while the stream link is collected from a subscription and handed to
 * the shared await helper. Folders a test needs beforehand are posted straight to the
 * folder_create endpoint, so only the operation under test goes through the app's code.
 */
package com.evsatro.cloudikefiles.core;

import static com.evsatro.cloudikefiles.core.FilesTestEnv.await;
import static com.evsatro.cloudikefiles.core.FilesTestEnv.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file operations through FileManager.getOperations(), answered at once (200) or through a polled task (202). */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    private FilesTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new FilesTestEnv("+6281200000602");
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    /**
     * blockingGet rethrows any error the Single ends with, and the timeout turns a hung operation
     * into a TimeoutException after 20 seconds instead of stalling the test run.
     */
    private static FileItem done(io.reactivex.Single<FileItem> single) {
        return single.timeout(20, TimeUnit.SECONDS).blockingGet();
    }

    /**
     * The path must begin with "/", since substring(1) drops its first character: "/dst/src"
     * becomes "api/2/metadata/dst/src/?listing=false&limit=0&offset=0". Callers read the HTTP
     * status from the start of the returned string, "200" for present and "404" for gone.
     */
    private String meta(String path) throws Exception {
        return env.call("GET", "api/2/metadata/" + path.substring(1) + "/?listing=false&limit=0&offset=0", null);
    }

    @Test
    public void createsFolder() throws Exception {
        FileItem created = done(FileManager.getOperations().createDirectory("/Albums", 5000L));
        assertEquals("/Albums", created.getPath());
        assertTrue(created.isDirectory());
        assertTrue(meta("/Albums").startsWith("200"));
    }

    @Test
    public void renamesFile() throws Exception {
        env.putFile("/a.txt", "a".getBytes());
        // The new name replaces only the last path segment, so the file stays in its folder, and
        // the old path must then answer 404.
        FileItem renamed = done(FileManager.getOperations().rename(item("/a.txt"), "b.txt"));
        assertEquals("/b.txt", renamed.getPath());
        assertTrue(meta("/a.txt").startsWith("404"));
    }

    @Test
    public void movesFolderThroughTask() throws Exception {
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/src\",\"created\":1,\"modified\":1}");
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/dst\",\"created\":1,\"modified\":1}");
        env.putFile("/src/x.txt", "x".getBytes());
        // Moving into "/dst" puts the folder inside it as "/dst/src", and its child file must come
        // along while "/src" disappears.
        FileItem moved = done(FileManager.getOperations().move(item("/src"), "/dst", false));
        assertEquals("/dst/src", moved.getPath());
        assertTrue(meta("/dst/src/x.txt").startsWith("200"));
        assertTrue(meta("/src").startsWith("404"));
    }

    @Test
    public void copiesFile() throws Exception {
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/dst\",\"created\":1,\"modified\":1}");
        env.putFile("/x.txt", "xyz".getBytes());
        // A copy keeps the original in place; its size of 3 comes from the three bytes of "xyz".
        FileItem copy = done(FileManager.getOperations().copy(item("/x.txt"), "/dst", false));
        assertEquals("/dst/x.txt", copy.getPath());
        assertEquals(3, copy.getSize());
        assertTrue(meta("/x.txt").startsWith("200"));
    }

    @Test
    public void deletesOneFolderThroughTask() throws Exception {
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/old\",\"created\":1,\"modified\":1}");
        env.putFile("/old/x.txt", "x".getBytes());
        FileItem deleted = done(FileManager.getOperations().deleteFile(item("/old"), false, true));
        assertEquals("/old", deleted.getPath());
        assertTrue(meta("/old").startsWith("404"));
        // A null here shows the operation no longer keeps any entry for the deleted path once the
        // Single has completed.
        assertNull(FileManager.getOperations().getOperation("/old"));
    }

    @Test
    public void deletesSeveralThroughTask() throws Exception {
        env.putFile("/1.txt", "1".getBytes());
        env.putFile("/2.txt", "2".getBytes());
        env.putFile("/3.txt", "3".getBytes());
        // Only the two listed files are deleted; "/3.txt" is left as a control that must still
        // answer 200, and the operations list must be empty afterwards.
        done(FileManager.getOperations().deleteMultiple(Arrays.asList(item("/1.txt"), item("/2.txt")), false, true));
        assertTrue(meta("/1.txt").startsWith("404"));
        assertTrue(meta("/2.txt").startsWith("404"));
        assertTrue(meta("/3.txt").startsWith("200"));
        assertTrue(FileManager.getOperations().getOperations().isEmpty());
    }

    @Test
    public void createsAndDeletesPublicLink() throws Exception {
        env.putFile("/share.txt", "s".getBytes());
        FileItem shared = done(FileManager.getOperations().createLink(item("/share.txt")));
        assertNotNull(shared.getPublicHash());
        // deleteLink is given the item that createLink returned, so the hash being cleared is the
        // one just created.
        FileItem unshared = done(FileManager.getOperations().deleteLink(shared));
        assertNull(unshared.getPublicHash());
    }

    @Test
    public void givesStreamLink() throws Exception {
        env.putFile("/movie.mp4", "frames".getBytes());
        AtomicReference<String> link = new AtomicReference<>();
        FileManager.getOperations().getStreamLink(item("/movie.mp4")).subscribe(link::set);
        String url = await(link::get);
        // The link is fetched with a new plain OkHttp client, so the URL must serve the stored
        // bytes on its own, and the body must equal "frames".
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute();
        assertEquals("frames", r.body().string());
    }
}
