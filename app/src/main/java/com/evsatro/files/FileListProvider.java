/*
 * Builds lists of entries for a file browser from three sources: the storage roots, the readable,
 * non-hidden children of a directory, and image or video rows from the MediaStore. One
 * PathNavigator holds the shared state, the current directory and the root-view flag. listRoots
 * installs the roots into it, listDirectory and navigateUpAndList move it before listing, and the
 * remaining public methods only read it. File arrays go through toEntries, which filters by
 * visibility and derives each kind from the file's extension. Cursor rows go through readCursor,
 * which builds one entry per row and closes the cursor.
 */
package com.evsatro.files;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.evsatro.files.FileEntry.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Provides file list
 *
 */
public final class FileListProvider {
    private final PathNavigator navigator = new PathNavigator();

    /**
     * When false, isVisible also hides entries the app cannot write.
     */
    private boolean showAllFiles = true;

    /**
     * The order matters: entryFromCursor reads by index, with 0 the name, 1 the modification time
     * in seconds, 2 the path, 3 the MIME type and 4 the size.
     */
    private final String[] mediaColumns = new String[] {
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE };

    public final List<FileEntry> listRoots() {
        ArrayList<File> mountPoints = new ArrayList<File>();
        // Returns one app files directory per storage volume; an element can be null when its
        // volume is unavailable, so those are skipped below.
        File[] fileDirs = FileManager.Companion.getContext().getExternalFilesDirs(null);
        if (fileDirs == null || fileDirs.length == 0) {
            return new ArrayList<FileEntry>();
        }
        for (File dir: fileDirs) {
            if (dir == null) {
                continue;
            }
            // climb four levels up from the app's files dir to the storage root
            for (int i = 1; i <= 4; i++) {
                // For example, /storage/emulated/0/Android/data/pkg/files climbs to pkg, data,
                // Android and then /storage/emulated/0.
                dir = dir.getParentFile();
            }
            mountPoints.add(dir);
        }
        // This must run before navigateUpAndList, because the navigator's root check throws while
        // no root list is set.
        navigator.setRoots(mountPoints);
        File[] mountPointsArray = new File[mountPoints.size()];
        mountPoints.toArray(mountPointsArray);
        // Unreadable roots are dropped by toEntries before they are renamed.
        return markStorageNames(toEntries(mountPointsArray));
    }

    public final List<FileEntry> listDirectory(File target) {
        // A target that does not exist is ignored, so the listing shows the previous current
        // directory.
        navigator.navigateTo(target);
        // listFiles gives null when the path is not a readable directory, and toEntries then
        // returns an empty list.
        File[] result = navigator.getCurrentDir().listFiles();
        return toEntries(result);
    }

    public final List<FileEntry> navigateUpAndList() {
        navigator.navigateUp();
        // Reaching root view re-runs listRoots, which also resets the current directory to the
        // first root.
        return navigator.isAtRoot()
                ? listRoots()
                : toEntries(navigator.getCurrentDir().listFiles());
    }

    public final List<FileEntry> listCurrentDir() {
        File[] result = navigator.getCurrentDir().listFiles();
        return toEntries(result);
    }

    public final List<FileEntry> listMediaFiles() {
        ContentResolver resolver = FileManager.Companion.getContext().getContentResolver();
        StringBuilder sb = new StringBuilder();
        // This builds a filter that keeps rows of nonzero size whose media type is image or video.
        sb.append(MediaStore.MediaColumns.SIZE).append("!=0").append(" AND ");
        sb.append("(").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=")
                .append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ");
        sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=")
                .append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO).append(")");
        String selection = sb.toString();
        Cursor cursor = null;
        try {
            // Results are ordered newest first by capture date; on a permission denial the cursor
            // stays null and an empty list is returned.
            cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                    mediaColumns, selection, null, "datetaken DESC");
        } catch (SecurityException e) {
            Log.e("MediaStore", "permission denial", e);
        }

        return readCursor(cursor);
    }

    public final boolean canWriteCurrentDir() {
        // Root view is never reported writable, even when the directory behind it is writable.
        return navigator.getCurrentDir().canWrite() && !navigator.isAtRoot();
    }

    public final boolean isAtRoot() {
        return navigator.isAtRoot();
    }

    public final File currentFolder() {
        return navigator.getCurrentDir();
    }

    /**
     * Only the first entry whose path equals the external storage directory becomes "SD-card";
     * every other entry, however many there are, becomes "SD-card (2)".
     */
    private final List<FileEntry> markStorageNames(List<FileEntry> source) {
        File root = Environment.getExternalStorageDirectory();
        boolean hasRootDir = (root != null);
        for (FileEntry fe: source) {
            if (hasRootDir && root.getPath().equals(fe.getPath())) {
                fe.setName("SD-card");
                hasRootDir = false;
            } else {
                fe.setName("SD-card (2)");
            }
        }
        return source;
    }

    private final List<FileEntry> toEntries(File[] source) {
        ArrayList<FileEntry> result = new ArrayList<FileEntry>();
        if (source == null) {
            return result;
        }
        for (File f : source) {
            if (f != null && isVisible(f)) {
                String name = f.getName();
                Intrinsics.checkExpressionValueIsNotNull(name, "f.name");
                String path = f.getPath();
                Intrinsics.checkExpressionValueIsNotNull(path, "f.path");
                // Directories skip the MIME lookup; a file without a known extension maps through
                // "other" to OTHER.
                FileType type = f.isDirectory()
                        ? FileType.DIR
                        : FileType.Companion.fromMimeType(
                        MimeUtils.Companion.mimeTypeOf(f));
                long modified = f.lastModified();
                long size    = f.length();
                String rights = rightsOf(f);
                result.add(new FileEntry(name, path, type, modified, size, rights));
            }
        }
        return result;
    }

    private final boolean isVisible(File file) {
        if (!file.canRead()) {
            return false;
        }
        // Names starting with a dot are treated as hidden.
        if (file.getName().startsWith(".")) {
            return false;
        }
        return showAllFiles ? true : file.canWrite();
    }

    /**
     * Letters appear in fixed r, w, x order, with missing permissions omitted: a read-only file
     * gives "r", and a readable, writable, searchable directory gives "rwx".
     */
    private final String rightsOf(File file) {
        StringBuilder rights = new StringBuilder();
        if (file.canRead()) {
            rights.append("r");
        }
        if (file.canWrite()) {
            rights.append("w");
        }
        if (file.canExecute()) {
            rights.append("x");
        }
        String result = rights.toString();
        Intrinsics.checkExpressionValueIsNotNull(result, "rights.toString()");
        return result;
    }

    private final List<FileEntry> readCursor(Cursor cursor) {
        if (cursor == null) {
            return (List) (new ArrayList());
        }

        // Positions run from 0 to count minus 1, so an empty cursor yields an empty list.
        Iterable<Integer> positions = (Iterable) (RangesKt.until(0, cursor.getCount()));
        Collection entries = (new ArrayList(CollectionsKt.collectionSizeOrDefault(positions, 10)));
        Iterator iterator = positions.iterator();
        while (iterator.hasNext()) {
            int position = ((IntIterator) iterator).nextInt();
            cursor.moveToPosition(position);
            (entries).add(entryFromCursor(cursor));
        }
        List result = (List) entries;
        cursor.close();
        return result;
    }

    private final FileEntry entryFromCursor(Cursor cursor) {
        String name = cursor.getString(0);
        String path = cursor.getString(2);
        FileType type = FileType.Companion.fromMimeType(cursor.getString(3));
        long modified = cursor.getLong(1);
        long size = cursor.getLong(4);
        // MediaStore dates are in seconds, so 1500 becomes 1500000; a null name becomes "", and
        // rights are left empty for media rows.
        return new FileEntry(name != null ? name : "", path, type,
                modified * (long) 1000, size, "");
    }
}
