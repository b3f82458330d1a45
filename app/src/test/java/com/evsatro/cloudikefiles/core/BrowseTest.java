/*
 * Checks browsing through FileManager.getBrowser() against a fresh in-process server account per
 * test. Each test puts folders and files on the server through FilesTestEnv, subscribes to a
 * browser observable, and polls with await() until the expected list shows up. In every test a
 * live subscription has to be active, and a fetch or refresh done, before the list holds server
 * data.
 */
package com.evsatro.cloudikefiles.core;

import static com.evsatro.cloudikefiles.core.FilesTestEnv.await;
import static org.junit.Assert.assertEquals;

import com.evsatro.cloudikefiles.core.browser.FileBrowser;
import com.evsatro.cloudikefiles.core.dto.FileItem;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing through FileManager: the live folder list, fetching it, search and refresh of one item. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private FilesTestEnv env;

    @Before
    public void setUp() throws Exception {
        // A fresh FilesTestEnv per test, on its own account.
        env = new FilesTestEnv("+6281200000601");
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    @Test
    public void listsFolderLiveAfterFetch() throws Exception {
        // The folder is created before the files so that their paths fall inside it.
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/Docs\",\"created\":1,\"modified\":1}");
        env.putFile("/Docs/b.txt", "bee".getBytes());
        env.putFile("/Docs/a.txt", "a".getBytes());
        AtomicReference<List<FileItem>> seen = new AtomicReference<>();
        // Subscribed before the fetch, so the live list emits again once the fetched items are
        // stored.
        Disposable d = FileManager.getBrowser().listDirectory("/Docs", FileBrowser.SortOrder.NAME_ASC_DIR_FIRST).subscribe(seen::set);
        FileManager.getBrowser().fetchDirectory("/Docs").blockingAwait(20, TimeUnit.SECONDS);
        // Earlier emissions may be empty or partial, so the test waits until both files are
        // present.
        List<FileItem> list = await(() -> seen.get() != null && seen.get().size() == 2 ? seen.get() : null);
        List<String> names = new ArrayList<>();
        for (FileItem i : list) names.add(i.getName() + ":" + i.getSize());
        // Name order puts a.txt before b.txt; the sizes 1 and 3 are the byte counts of "a" and
        // "bee".
        assertEquals("[a.txt:1, b.txt:3]", names.toString());
        d.dispose();
    }

    @Test
    public void searchesByName() throws Exception {
        env.call("POST", "api/2/fileops/folder_create/", "{\"path\":\"/Docs\",\"created\":1,\"modified\":1}");
        env.putFile("/Docs/report.pdf", "r".getBytes());
        env.putFile("/Docs/photo.jpg", "p".getBytes());
        env.putFile("/old-report.txt", "o".getBytes());
        AtomicReference<List<FileItem>> seen = new AtomicReference<>();
        // "report" should match a file inside a subfolder and one at the root whose name only
        // contains the word.
        Disposable d = FileManager.getBrowser().searchFiles(io.reactivex.Observable.just("report"), "/").subscribe(seen::set);
        List<FileItem> found = await(() -> seen.get() != null && !seen.get().isEmpty() ? seen.get() : null);
        List<String> paths = new ArrayList<>();
        for (FileItem i : found) paths.add(i.getPath());
        // Sorted first, because the order of search results is not part of what is checked.
        java.util.Collections.sort(paths);
        assertEquals("[/Docs/report.pdf, /old-report.txt]", paths.toString());
        d.dispose();
    }

    @Test
    public void refreshesOneItem() throws Exception {
        env.putFile("/notes.txt", "one".getBytes());
        // The first fetch stores /notes.txt in its first version before the server copy changes.
        FileManager.getBrowser().fetchDirectory("/").blockingAwait(20, TimeUnit.SECONDS);
        // "one more" is 8 bytes, so a size of 8 in the list shows that the refreshed item arrived.
        env.putFile("/notes.txt", "one more".getBytes());
        FileManager.getBrowser().refreshPath("/notes.txt");
        AtomicReference<List<FileItem>> seen = new AtomicReference<>();
        Disposable d = FileManager.getBrowser().listDirectory("/").subscribe(seen::set);
        FileItem notes = await(() -> seen.get() == null ? null
                : seen.get().stream().filter(i -> i.getPath().equals("/notes.txt") && i.getSize() == 8).findFirst().orElse(null));
        // The refreshed item is expected to carry version 2 after the second upload.
        assertEquals(2, notes.getVersion());
        d.dispose();
    }
}
