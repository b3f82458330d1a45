/*
 * Drives FileManager's web-socket handler directly with JSON events and checks that the live root
 * listing follows them, then checks what logout clears. Before each event the matching change is
 * made on the server through FilesTestEnv, except for the delete, which is sent without any server
 * change. names() turns a listing into a space-separated string that await() can compare against.
 */
package com.evsatro.cloudikefiles.core;

import static com.evsatro.cloudikefiles.core.FilesTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.cloudikefiles.core.model.FileRecord;

import io.realm.Realm;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push events from the web socket (FileManager.getWsEventHandler()) and logout. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private FilesTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new FilesTestEnv("+6281200000605");
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    private static String names(List<FileItem> items) {
        StringBuilder b = new StringBuilder();
        // Joins the names in list order; trim() drops the trailing space, and an empty list gives
        // "".
        for (FileItem i : items) b.append(i.getName()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void pushEventsUpdateTheList() throws Exception {
        env.putFile("/a.txt", "a".getBytes());
        FileManager.getBrowser().fetchDirectory("/").blockingAwait(20, TimeUnit.SECONDS);
        AtomicReference<List<FileItem>> seen = new AtomicReference<>();
        FileManager.getBrowser().listDirectory("/").subscribe(seen::set);
        env.putFile("/b.txt", "b".getBytes());
        // The event is passed in as the socket would deliver it, right after the file exists on
        // the server.
        FileManager.getWsEventHandler().handleEvent(new JSONObject("{\"type\":\"file_created\",\"path\":\"/b.txt\",\"version\":\"1\"}"));
        await(() -> seen.get() != null && names(seen.get()).equals("a.txt b.txt"));
        env.call("POST", "api/2/fileops/rename/", "{\"path\":\"/a.txt\",\"new_name\":\"c.txt\"}");
        // The rename event carries the new path and the old name.
        FileManager.getWsEventHandler().handleEvent(new JSONObject("{\"type\":\"file_renamed\",\"path\":\"/c.txt\",\"oldname\":\"a.txt\"}"));
        await(() -> names(seen.get()).equals("b.txt c.txt"));
        // No server change precedes this event, so the listing drops b.txt on the strength of the
        // event alone.
        FileManager.getWsEventHandler().handleEvent(new JSONObject("{\"type\":\"file_deleted\",\"path\":\"/b.txt\"}"));
        assertEquals("c.txt", await(() -> names(seen.get()).equals("c.txt") ? "c.txt" : null));
    }

    @Test
    public void logoutEmptiesStoreAndFolders() throws Exception {
        env.putFile("/a.txt", "a".getBytes());
        FileManager.getBrowser().fetchDirectory("/").blockingAwait(20, TimeUnit.SECONDS);
        // Captured before logout, so the test can check afterwards that the directory is gone.
        File cache = new File(FileManager.getCache().ensureCacheDir(false));
        FileManager.getInstance().logout().blockingAwait(20, TimeUnit.SECONDS);
        try (Realm realm = FileManager.getInstance().getRealm()) {
            // After logout the store holds no FileRecord rows.
            assertEquals(0, realm.where(FileRecord.class).count());
        }
        assertFalse(cache.exists());
        assertFalse(FileManager.getInstance().isPrepared());
        try {
            FileManager.getInstance().createHttpClientBuilder();
            // Reached only if no exception was thrown; an AssertionError is not caught by the
            // IllegalStateException clause, so the test fails here.
            throw new AssertionError("still prepared");
        } catch (IllegalStateException expected) {
            // The rejection message is expected to contain "not prepared".
            assertTrue(expected.getMessage().contains("not prepared"));
        }
    }
}
