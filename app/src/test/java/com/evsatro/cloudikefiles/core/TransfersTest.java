/*
 * Exercises the transfer side of FileManager: the downloader, the uploader and the preview cache,
 * each against a stub cloud from a fresh FilesTestEnv. Local files are read from and written to a
 * "transfers" folder in the app cache, and the progress of a transfer is read back from the Realm
 * task records through status. Flags put into env.account.data before a transfer starts change how
 * the stub answers, and the tests then wait with await until the file or task reaches the expected
 * state. Finished uploads are checked through the cloud's metadata endpoint and, for large files,
 * by streaming the content back.
 */
package com.evsatro.cloudikefiles.core;

import static com.evsatro.cloudikefiles.core.FilesTestEnv.await;
import static com.evsatro.cloudikefiles.core.FilesTestEnv.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatro.cloudikefiles.core.browser.FileBrowser;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.model.DownloadTask;
import com.evsatro.cloudikefiles.core.model.UploadTask;
import com.evsatro.cloudikefiles.core.upload.FileUploader;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Downloads, uploads and the preview cache through FileManager's downloader and uploader. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    private FilesTestEnv env;
    private File dir;

    @Before
    public void setUp() throws Exception {
        env = new FilesTestEnv("+6281200000603");
        // This folder is both where downloads are saved and where the files to upload are written
        // before they are enqueued.
        dir = new File(env.app.getCacheDir(), "transfers");
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    /**
     * The generator is seeded with the size, so the same size always gives the same bytes on every
     * run, while bytes(10) and bytes(20) differ in length and content.
     */
    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    private String meta(String path) throws Exception {
        return env.call("GET", "api/2/metadata/" + path.substring(1) + "/?listing=false&limit=0&offset=0", null);
    }

    /**
     * Returns the status of the first task of the given type whose field equals the path, or null
     * when there is none. Any type that is not an UploadTask is cast to DownloadTask, so only
     * those two classes may be passed. The Realm is closed by try-with-resources after each
     * lookup.
     */
    private static String status(Class<? extends io.realm.RealmModel> type, String field, String path) {
        try (Realm realm = FileManager.getInstance().getRealm()) {
            io.realm.RealmModel task = realm.where(type).equalTo(field, path).findFirst();
            return task == null ? null : task instanceof UploadTask ? ((UploadTask) task).getStatus() : ((DownloadTask) task).getStatus();
        }
    }

    @Test
    public void downloadsResumingAfterBrokenStream() throws Exception {
        byte[] data = bytes(300_000);
        env.putFile("/song.mp3", data);
        // The flag is set before the download starts; the test then needs the whole 300,000 bytes
        // to arrive intact and the last Range header the stub saw to start at a positive offset.
        env.account.data.put("files.cutNextContent", true);
        FileManager.getDownloader().download(item("/song.mp3"), dir.getPath());
        File local = new File(dir, "song.mp3");
        await(() -> local.exists() && DownloadTask.DownloadStatus.DONE.name().equals(status(DownloadTask.class, "sourcePath", "/song.mp3")));
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        String range = (String) env.account.data.get("files.lastRange");
        // The pattern [1-9][0-9]* allows only a positive start with no leading zero, so "bytes=0-"
        // would fail.
        assertTrue(range, range.matches("bytes=[1-9][0-9]*-"));
    }

    @Test
    public void cancelsQueuedDownload() throws Exception {
        env.putFile("/first.bin", bytes(1000));
        env.putFile("/second.bin", bytes(1000));
        // With files.slow set, the second download is cancelled while the first is still under
        // way.
        env.account.data.put("files.slow", true);
        FileManager.getDownloader().download(item("/first.bin"), dir.getPath());
        FileManager.getDownloader().download(item("/second.bin"), dir.getPath());
        FileManager.getDownloader().cancelByPath("/second.bin");
        await(() -> new File(dir, "first.bin").exists());
        // The extra second gives a cancelled download time to show up if it were still going to
        // run; its task must stay PENDING and its file absent.
        Thread.sleep(1000);
        assertFalse(new File(dir, "second.bin").exists());
        assertEquals(DownloadTask.DownloadStatus.PENDING.name(), status(DownloadTask.class, "sourcePath", "/second.bin"));
    }

    @Test
    public void uploadsInOneRequest() throws Exception {
        File local = new File(dir, "note.txt");
        Files.write(local.toPath(), "hello".getBytes());
        // Uploading into "/" names the cloud file after the local one, so the task is looked up by
        // destPath "/note.txt".
        FileManager.getUploader().enqueueFile(local.getPath(), "/", FileUploader.OverwriteMode.NOT_OVERWRITE);
        await(() -> UploadTask.Status.DONE.name().equals(status(UploadTask.class, "destPath", "/note.txt")));
        String meta = meta("/note.txt");
        // "bytes":5 matches the five bytes of "hello", and device_reference must carry the local
        // path the file was read from.
        assertTrue(meta, meta.contains("\"bytes\":5") && meta.contains("\"device_reference\":\"" + local.getPath() + "\""));
    }

    @Test
    public void uploadsInPartsOverwriting() throws Exception {
        env.putFile("/video.mp4", "old".getBytes());
        // 5 * 1024 * 1024 + 1000 gives 5,243,880 bytes, and the cloud already holds a three-byte
        // "/video.mp4" that OVERWRITE must replace.
        byte[] data = bytes(5 * 1024 * 1024 + 1000);
        File local = new File(dir, "video.mp4");
        Files.write(local.toPath(), data);
        FileManager.getUploader().enqueueFile(local.getPath(), "/", FileUploader.OverwriteMode.OVERWRITE);
        await(() -> UploadTask.Status.DONE.name().equals(status(UploadTask.class, "destPath", "/video.mp4")));
        String meta = meta("/video.mp4");
        // After the overwrite the metadata must report the new length and "version":2, along with
        // a value ending in "-2".
        assertTrue(meta, meta.contains("\"bytes\":" + data.length) && meta.contains("\"version\":2") && meta.contains("-2\""));
        AtomicReference<String> link = new AtomicReference<>();
        FileManager.getOperations().getStreamLink(item("/video.mp4")).subscribe(link::set);
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(await(link::get)).build()).execute();
        // Streaming the file back checks that the uploaded content arrives byte for byte in its
        // original order.
        assertArrayEquals(data, r.body().bytes());
    }

    @Test
    public void cancelsQueuedUpload() throws Exception {
        File first = new File(dir, "first.txt");
        File skip = new File(dir, "skip.txt");
        Files.write(first.toPath(), "first".getBytes());
        Files.write(skip.toPath(), "skip".getBytes());
        env.account.data.put("files.slow", true);
        FileManager.getUploader().enqueueFile(first.getPath(), "/", FileUploader.OverwriteMode.NOT_OVERWRITE);
        FileManager.getUploader().enqueueFile(skip.getPath(), "/", FileUploader.OverwriteMode.NOT_OVERWRITE);
        // The upload is cancelled by its cloud destination path, not by the local file path it was
        // enqueued with.
        FileManager.getUploader().cancelByPath("/skip.txt");
        await(() -> UploadTask.Status.DONE.name().equals(status(UploadTask.class, "destPath", "/first.txt")));
        Thread.sleep(1000);
        // Once the first upload is DONE and a further second has passed, the cancelled file must
        // still be absent from the cloud.
        assertTrue(meta("/skip.txt").startsWith("404"));
    }

    @Test
    public void cachesPreviewsOnce() throws Exception {
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/p\",\"created\":1,\"modified\":1}");
        env.putFile("/p/1.jpg", bytes(10));
        env.putFile("/p/2.jpg", bytes(20));
        // Robolectric's ShadowStatFs gives the cache directory 1000 total, 1000 free and 1000
        // available blocks.
        ShadowStatFs.registerStats(FileManager.getCache().ensureCacheDir(false), 1000, 1000, 1000);
        // fetchDirectory loads the folder from the cloud; listDirectory then emits the listing,
        // and the await below returns null until a list with both items has arrived.
        FileManager.getBrowser().fetchDirectory("/p").blockingAwait(20, TimeUnit.SECONDS);
        AtomicReference<List<FileItem>> listed = new AtomicReference<>();
        FileManager.getBrowser().listDirectory("/p").subscribe(listed::set);
        List<FileItem> items = await(() -> listed.get() != null && listed.get().size() == 2 ? listed.get() : null);
        AtomicReference<List<FileItem>> cached = new AtomicReference<>();
        // SIZE_DESC_DIR_FIRST puts the 20-byte "/p/2.jpg" ahead of the 10-byte one, and its cache
        // path must hold a 20-byte copy.
        FileManager.getDownloader().getSortedItems(items, FileBrowser.SortOrder.SIZE_DESC_DIR_FIRST).subscribe(cached::set);
        List<FileItem> result = await(cached::get);
        assertEquals("/p/2.jpg", result.get(0).getPath());
        File copy = new File(result.get(0).getCachePath());
        assertEquals(20, copy.length());
        // Clearing the reference makes the next await wait for the new emission instead of
        // returning the previous list.
        cached.set(null);
        // NO_SORTING must give the items back in the order they were passed in.
        FileManager.getDownloader().getSortedItems(items, FileBrowser.SortOrder.NO_SORTING).subscribe(cached::set);
        assertEquals(Arrays.asList(items.get(0).getPath(), items.get(1).getPath()),
                Arrays.asList(await(cached::get).get(0).getPath(), cached.get().get(1).getPath()));
    }
}
