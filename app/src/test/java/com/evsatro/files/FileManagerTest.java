/*
 * These tests exercise a local file browser whose navigation state lives in the shared
 * FileManager.Companion object. That state covers the current folder and whether the roots view is
 * shown. setUp builds a small tree on external storage (DCIM with a Trip folder and two files,
 * plus Music) and initializes the browser with a context whose app files dirs lie on that storage.
 * Each test then lists roots or folders and checks the entries through names, which reduces a
 * listing to sorted "name:TYPE" pairs. Calls such as navigateUpAndList, listCurrentDir and
 * canWriteCurrentDir depend on whichever listing ran before them.
 */
package com.evsatro.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local disk browser through FileManager.Companion, over a temp folder tree on external storage. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * One shared object serves every test, so each test re-initializes it and usually lists the
     * roots first.
     */
    private final FileManager.Facade files = FileManager.Companion;
    private File storage;
    private File dcim;

    @Before
    public void setUp() throws IOException {
        storage = Environment.getExternalStorageDirectory();
        dcim = new File(storage, "DCIM");
        // The asserts on mkdirs and mkdir require that the tree is not there yet.
        assertTrue(new File(dcim, "Trip").mkdirs());
        // Sizes of 3 and 2 bytes let later checks read back a file's size.
        write(new File(dcim, "beach.jpg"), 3);
        write(new File(dcim, "notes.txt"), 2);
        assertTrue(new File(storage, "Music").mkdir());
        files.initialize(deviceWith(storage));
    }

    /** The app's context on a device with these volumes: its files dir on each is <volume>/Android/data/<pkg>/files. */
    private static Context deviceWith(File... volumes) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // Creating each files dir is why an Android folder appears when the storage root
                // itself is listed.
                return Arrays.stream(volumes).map(v -> new File(v, "Android/data/" + getPackageName() + "/files"))
                        .peek(File::mkdirs).toArray(File[]::new);
            }
        };
    }

    private static File write(File file, int size) throws IOException {
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static String names(List<FileEntry> entries) {
        // Sorting makes the check independent of listing order; upper-case names such as Trip sort
        // before lower-case ones.
        return entries.stream().map(e -> e.getName() + ":" + e.getType()).sorted().collect(Collectors.joining(" "));
    }

    // --- jobs ---

    @Test
    public void storageRootsAreTheMountPointsOfTheAppsFilesDirs() {
        List<FileEntry> roots = files.listRoots();
        // The root is the volume itself, found from the files dir under <volume>/Android/data.
        assertEquals(storage.getPath(), roots.get(0).getPath());
        assertEquals("SD-card:DIR", names(roots));
        assertTrue(files.isAtRoot());
    }

    @Test
    public void openFolderListsItsEntriesWithTheirTypes() {
        files.listRoots();
        List<FileEntry> entries = files.listDirectory(dcim);
        // Types follow the entries: a folder is DIR, the .jpg IMAGE, the .txt TEXT.
        assertEquals("Trip:DIR beach.jpg:IMAGE notes.txt:TEXT", names(entries));
        FileEntry beach = entries.stream().filter(e -> e.getName().equals("beach.jpg")).findFirst().get();
        assertEquals(3, beach.getSize());
        assertEquals(new File(dcim, "beach.jpg").lastModified(), beach.getModified());
        assertFalse(files.isAtRoot());
    }

    @Test
    public void upOneLevelClimbsToTheParentThenToTheRoots() {
        files.listRoots();
        // Starting inside Trip, three steps up give DCIM, then the storage root with Android, DCIM
        // and Music, then the roots view.
        files.listDirectory(new File(dcim, "Trip"));
        assertEquals("Trip:DIR beach.jpg:IMAGE notes.txt:TEXT", names(files.navigateUpAndList()));
        assertEquals("Android:DIR DCIM:DIR Music:DIR", names(files.navigateUpAndList()));
        assertEquals("SD-card:DIR", names(files.navigateUpAndList()));
        assertTrue(files.isAtRoot());
    }

    @Test
    public void reListShowsWhatChangedInTheCurrentFolder() throws IOException {
        files.listRoots();
        files.listDirectory(dcim);
        // The file is written after the folder was listed, so only a fresh read of the current
        // folder shows it.
        write(new File(dcim, "clip.mp4"), 5);
        assertEquals("Trip:DIR beach.jpg:IMAGE clip.mp4:VIDEO notes.txt:TEXT", names(files.listCurrentDir()));
    }

    @Test
    public void allMediaAreTheNonEmptyImagesAndVideosNewestTakenFirst() throws IOException {
        // add takes a file, its MIME type and a number; the result orders by that number, larger
        // first, so clip (300) comes before beach (100).
        MediaStoreProvider media = MediaStoreProvider.register();
        File beach = new File(dcim, "beach.jpg");
        beach.setLastModified(1_700_000_000_000L);
        media.add(beach, "image/jpeg", 100);
        media.add(write(new File(dcim, "clip.mp4"), 5), "video/mp4", 300);
        media.add(write(new File(dcim, "empty.jpg"), 0), "image/jpeg", 200);
        // The 0-byte image and the audio file are both left out of the result.
        media.add(write(new File(storage, "Music/song.mp3"), 4), "audio/mpeg", 400);
        List<FileEntry> all = files.listMediaFiles();
        assertEquals("clip.mp4 beach.jpg", all.stream().map(FileEntry::getName).collect(Collectors.joining(" ")));
        assertEquals(FileEntry.FileType.VIDEO, all.get(0).getType());
        assertEquals(beach.getPath(), all.get(1).getPath());
        // The modified time comes from the file itself, not from the number given to add.
        assertEquals(1_700_000_000_000L, all.get(1).getModified());
        assertEquals(3, all.get(1).getSize());
    }

    @Test
    public void onlyAFolderIsWritableNotTheRootView() {
        files.listRoots();
        // The roots view reports not writable; a real folder reports writable.
        assertFalse(files.canWriteCurrentDir());
        files.listDirectory(dcim);
        assertTrue(files.canWriteCurrentDir());
        assertEquals(dcim, files.currentFolder());
    }

    // --- rules ---

    @Test
    public void hiddenAndUnreadableEntriesAreNotListed() throws IOException {
        write(new File(dcim, ".nomedia"), 0);
        // A symbolic link to a file that does not exist cannot be read, and .nomedia is a hidden
        // dot file, so neither is listed.
        Files.createSymbolicLink(new File(dcim, "gone.jpg").toPath(), new File(dcim, "missing.jpg").toPath());
        assertEquals("Trip:DIR beach.jpg:IMAGE notes.txt:TEXT", names(files.listDirectory(dcim)));
    }

    @Test
    public void primaryStorageIsSdCardAndAnyOtherSdCard2() {
        // The second volume sits beside the primary one, and deviceWith creates its files dir so
        // it counts as a root.
        File second = new File(storage.getParentFile(), "removable");
        files.initialize(deviceWith(storage, second));
        List<FileEntry> roots = files.listRoots();
        assertEquals("SD-card", roots.get(0).getName());
        assertEquals(storage.getPath(), roots.get(0).getPath());
        // Volumes after the first get a numbered name.
        assertEquals("SD-card (2)", roots.get(1).getName());
        assertEquals(second.getPath(), roots.get(1).getPath());
    }

    @Test
    public void aFileOpenedAsAFolderListsNothing() {
        files.listRoots();
        // Listing a plain file as a folder gives an empty list.
        assertTrue(files.listDirectory(new File(dcim, "beach.jpg")).isEmpty());
    }

    @Test
    public void upFromTheFileSystemRootShowsTheRoots() {
        files.listRoots();
        files.listDirectory(new File("/"));
        // "/" has no parent, so going up from it returns the roots view.
        assertEquals("SD-card:DIR", names(files.navigateUpAndList()));
        assertTrue(files.isAtRoot());
    }

    @Test
    public void aMissingFolderLeavesTheCurrentOneListed() {
        files.listRoots();
        files.listDirectory(dcim);
        // Listing a missing folder returns the current folder's entries and leaves the current
        // folder as DCIM.
        assertEquals("Trip:DIR beach.jpg:IMAGE notes.txt:TEXT", names(files.listDirectory(new File(storage, "gone"))));
        assertEquals(dcim, files.currentFolder());
    }
}
