/*
 * Checks offline copies made through FileManager.getOffline(): the first download, pulling a new
 * server version, pushing a local edit, resolving a conflict, and removal. available() puts a file
 * on the server, asks for it offline and waits on the SyncItem row until it is AVAILABLE,
 * returning the local file. sync() reads that row as status, local path and version, and meta()
 * asks the server for a file's metadata, so tests can compare both sides after each step.
 */
package com.evsatro.cloudikefiles.core;

import static com.evsatro.cloudikefiles.core.FilesTestEnv.await;
import static com.evsatro.cloudikefiles.core.FilesTestEnv.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatro.cloudikefiles.core.model.SyncItem;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline copies through FileManager.getOffline(): made, kept in sync both ways, conflicts, removed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private FilesTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new FilesTestEnv("+6281200000604");
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    static String[] sync(String remotePath) {
        try (Realm realm = FileManager.getInstance().getRealm()) {
            SyncItem item = realm.where(SyncItem.class).equalTo("remotePath", remotePath).findFirst();
            // Returns null when the path has no SyncItem row, which is the case
            // removesOfflineCopy() waits for.
            return item == null ? null : new String[]{item.getStatus(), item.getLocalPath(), String.valueOf(item.getVersion())};
        }
    }

    private File available(String path, String content) throws Exception {
        env.putFile(path, content.getBytes());
        FileManager.getOffline().makeAvailableOffline(item(path));
        String[] s = await(() -> {
            String[] v = sync(path);
            return v != null && v[0].equals(SyncItem.SyncStatus.AVAILABLE.name()) ? v : null;
        });
        // The local copy, at the path the SyncItem row records.
        return new File(s[1]);
    }

    private String meta(String path) throws Exception {
        // The leading slash is dropped, so "/doc.txt" is asked for as
        // "api/2/metadata/doc.txt/?listing=false...".
        return env.call("GET", "api/2/metadata/" + path.substring(1) + "/?listing=false&limit=0&offset=0", null);
    }

    @Test
    public void makesFileAvailableOffline() throws Exception {
        File local = available("/doc.txt", "offline text");
        assertEquals("offline text", new String(Files.readAllBytes(local.toPath())));
        // The first offline copy records version "1".
        assertEquals("1", sync("/doc.txt")[2]);
    }

    @Test
    public void downloadsNewServerVersion() throws Exception {
        File local = available("/doc.txt", "v1");
        env.putFile("/doc.txt", "version two".getBytes());
        FileManager.getWsEventHandler().handleEvent(new JSONObject("{\"type\":\"file_new_content\",\"path\":\"/doc.txt\",\"version\":\"2\"}"));
        // 11 is the length of "version two"; the test waits until the file, the version and the
        // status all agree.
        await(() -> local.length() == 11 && "2".equals(sync("/doc.txt")[2]) && SyncItem.SyncStatus.AVAILABLE.name().equals(sync("/doc.txt")[0]));
        assertEquals("version two", new String(Files.readAllBytes(local.toPath())));
    }

    @Test
    public void uploadsLocalChange() throws Exception {
        File local = available("/doc.txt", "v1");
        Files.write(local.toPath(), "edited on the phone".getBytes());
        // Pushes the modification time a minute past now, later than any time recorded when the
        // copy was made.
        local.setLastModified(System.currentTimeMillis() + 60_000);
        // What the local watcher does on a CLOSE_WRITE, an event Robolectric's FileObserver never delivers.
        FileManager.getOffline().enqueueLocalFile(local.getPath());
        // 19 is the length of "edited on the phone"; the server size and the local version 2 have
        // to show up together.
        await(() -> meta("/doc.txt").contains("\"bytes\":19") && "2".equals(sync("/doc.txt")[2]));
        assertEquals(SyncItem.SyncStatus.AVAILABLE.name(), await(() -> {
            String s = sync("/doc.txt")[0];
            return s.equals(SyncItem.SyncStatus.AVAILABLE.name()) ? s : null;
        }));
    }

    @Test
    public void keepsBothSidesOfConflict() throws Exception {
        File local = available("/doc.txt", "v1");
        env.putFile("/doc.txt", "server side".getBytes());
        // "phone side" is 10 bytes; the server side was changed first, so both sides now differ
        // from the synced copy.
        Files.write(local.toPath(), "phone side".getBytes());
        local.setLastModified(System.currentTimeMillis() + 60_000);
        FileManager.getOffline().enqueueSyncFile("/doc.txt");
        // The local file ends up with the 11-byte server text.
        await(() -> local.length() == 11 && SyncItem.SyncStatus.AVAILABLE.name().equals(sync("/doc.txt")[0]));
        assertEquals("server side", new String(Files.readAllBytes(local.toPath())));
        String listing = await(() -> {
            String l = env.call("GET", "api/2/metadata//?listing=true&limit=500&offset=0", null);
            return l.contains("doc_conflict_") ? l : null;
        });
        // The phone side is kept on the server as a conflict copy of 10 bytes.
        assertTrue(listing, listing.matches("(?s).*\"path\":\"/doc_conflict_\\d+\\.txt\",\"folder\":false,\"bytes\":10.*"));
    }

    @Test
    public void removesOfflineCopy() throws Exception {
        File local = available("/doc.txt", "v1");
        FileManager.getOffline().removeOffline(item("/doc.txt"));
        // The SyncItem row is gone.
        await(() -> sync("/doc.txt") == null);
        assertFalse(local.exists());
        // Removing the offline copy deletes only the local file; the server file still answers
        // 200.
        assertTrue(meta("/doc.txt").startsWith("200"));
    }
}
