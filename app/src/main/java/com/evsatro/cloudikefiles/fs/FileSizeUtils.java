/*
 * Stateless singleton with two filesystem helpers: extracting a path's file extension and summing
 * the bytes of a file or a directory tree. calculateSize recurses into subdirectories through the
 * mask-taking static overload, which drops the exclusion list below the top level.
 */
package com.evsatro.cloudikefiles.fs;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class FileSizeUtils {
    public static final FileSizeUtils INSTANCE = new FileSizeUtils();

    private FileSizeUtils() {
    }

    /**
     * Returns null for a null path and an empty string when there is no extension. With "/" as
     * separator, "a/b.tar.gz" yields "gz" and "name." yields "".
     */
    public final String getExtension(String path) {
        return path == null ? null : (this.findExtensionIndex(path) == -1 ? "" : path.substring(this.findExtensionIndex(path) + 1));
    }

    // Index of the last dot, or -1 when there is none after the last path separator.
    private final int findExtensionIndex(String path) {
        if (path == null) {
            return -1;
        } else {
            CharSequence pathChars = (CharSequence) path;
            String separator = ".";
            int extensionSeparatorIndex = path.lastIndexOf(separator);
            separator = File.separator;
            Intrinsics.checkNotNullExpressionValue(separator, "File.separator");
            int folderSeparatorIndex = path.lastIndexOf(separator);
            // A dot inside a folder name does not count: in "v1.2/readme" the dot comes before the
            // last slash, so the result is -1. When neither character is present both indexes are
            // -1, and the dot index of -1 is returned.
            return folderSeparatorIndex > extensionSeparatorIndex ? -1 : extensionSeparatorIndex;
        }
    }

    // Applies the default value for excludeDirs when flagged in mask.
    public static long calculateSize(FileSizeUtils utils, File dir, ArrayList excludeDirs, int mask, Object marker) {
        // Bit 2 marks excludeDirs as defaulted, which here means no exclusions.
        if ((mask & 2) != 0) {
            excludeDirs = null;
        }

        return utils.calculateSize(dir, excludeDirs);
    }

    public final long calculateSize(File dir, ArrayList<File> excludeDirs) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        long acc = 0L;
        long fsz = acc;
        // A missing or unreadable path counts as 0 bytes, and so does a directory whose listing is
        // null or empty.
        if (dir.exists() && dir.canRead()) {
            if (dir.isFile()) {
                return dir.length();
            } else {
                File[] children = dir.listFiles();
                if (children != null && !(children.length == 0)) {
                    File[] files = children;
                    int count = children.length;

                    for (int index = 0; index < count; ++index) {
                        File file = files[index];
                        // Exclusion compares only the direct children, using File.equals. The
                        // recursive call passes no list, so matching entries deeper in the tree
                        // are still counted.
                        if (excludeDirs != null && excludeDirs.contains(file)) {
                            continue;
                        }

                        Intrinsics.checkNotNullExpressionValue(file, "file");
                        long num;
                        if (file.isFile()) {
                            num = file.length();
                        } else {
                            num = calculateSize(this, file, null, 2, null);
                        }

                        acc += num;
                    }

                    return acc;
                }

                return fsz;
            }
        } else {
            return fsz;
        }
    }
}
