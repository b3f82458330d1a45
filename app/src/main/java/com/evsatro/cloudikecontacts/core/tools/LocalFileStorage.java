/*
 * Places JSON files of the two StoredFileType kinds in named subdirectories of the app's first
 * external files directory, and rotates such a subdirectory into a ".last" copy. prepareFile and
 * backupDirectory both build paths through getDirPath and getBaseDirPath. getBaseDirPath reads the
 * context from ContactManager.instance and throws an undeclared IOException when that directory is
 * unavailable.
 */
package com.evsatro.cloudikecontacts.core.tools;

import com.evsatro.cloudikecontacts.core.ContactManager;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;

public final class LocalFileStorage {

    public final static LocalFileStorage INSTANCE = new LocalFileStorage();

    public static enum StoredFileType {
        /**
         * Each constant carries the file name that getTypedFile appends to the directory path.
         */
        Download("download.json")
        ,Update("update.json")
        ;

        private final String fileName;

        StoredFileType(String fileNameValue) {
            fileName = fileNameValue;
        }

        public final String getFileName() {
            return fileName;
        }
    }

    // ---- Constructors

    private LocalFileStorage() {

    }

    // ----- Public API

    public final File prepareFile(StoredFileType fileType, String dirName) {

        // Creates the directory chain first. The returned File is not created, only made absent,
        // since getTypedFile and the check below delete any earlier file.
        new File(getDirPath(true, dirName)).mkdirs();
        File file = getTypedFile(fileType, dirName);
        if (file.exists()) {
            file.delete();
        }

        return file;
    }

    public final void backupDirectory(String dirName) throws IOException {

        String sourceDirPath = getDirPath(true, dirName);
        File sourceDir = new File(sourceDirPath);
        if (!sourceDir.exists()) {
            return;
        }

        // The backup is a sibling directory: "sync" goes into "sync.last", which is deleted and
        // recreated on each call.
        String destDirName = dirName + ".last";
        String destDirPath = getDirPath(true, destDirName);
        File destDir  = new File(destDirPath);

        // remove an old dir
        FilesKt.deleteRecursively(destDir);
        destDir.mkdirs();

        File[] files = sourceDir.listFiles();
        
        // With no files, the empty source directory stays in place beside an empty backup.
        if (files.length == 0) {
            return;
        }

        for (File sourceFile : files) {
            String destPath = destDir.getPath() + File.separator + sourceFile.getName() + ".last";
            // overwrite existing files, default buffer size
            FilesKt.copyTo(sourceFile, new File(destPath),  true, 8 * 1024);
            sourceFile.delete();
        }

        sourceDir.delete();
    }

    // ---- Implementation Details

    private final File getTypedFile(StoredFileType fileType, String dirName) {
        File file = new File(getDirPath(true, dirName) + fileType.getFileName());
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    private final String getDirPath(boolean allocate, String dirName) {
        // With allocate true the result ends in a separator, so a file name can be appended
        // directly, as in base + "sync" + separator + "download.json".
        String path = getBaseDirPath(true) + dirName;
        return allocate ? path + File.separatorChar : path;
    }

    private final String getBaseDirPath(boolean allocate) {
        File[] arr = androidx.core.content.ContextCompat.getExternalFilesDirs(ContactManager.instance.getContext(), null);
        // A null first entry means the primary external storage is not currently available.
        if (arr[0] == null) {
            // the IOException is thrown without being declared by the callers
            throw sneakyThrow(new IOException(
                    "Failed to mount external files directory. Please make sure your device is not connected to any external device."
                            + " If this is not the case try to reboot your device to eliminate this problem."
            ));
        }

        String path = arr[0].getAbsolutePath();
        return allocate ? path + File.separatorChar : path;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
