/*
 * Checks on a FileItem: it counts as shared when it has a non-empty public hash, image and video
 * are judged by icon type, and a local copy is looked for in three places in a fixed order.
 */
package com.evsatro.evsatro.ui.files.helper;

import com.ApiConfig;
import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.io.File;

public final class FileItemExtensionsKt {
    public static final boolean isShared(FileItem fileItem) {
        String publicHash = fileItem.getPublicHash();
        // A null hash and an empty hash both mean not shared.
        return !(publicHash == null || publicHash.length() == 0);
    }

    public static final boolean isImage(FileItem fileItem) {
        return fileItem.getIconType() == FileItem.IconType.IMAGE;
    }

    public static final boolean isVideo(FileItem fileItem) {
        return fileItem.getIconType() == FileItem.IconType.VIDEO;
    }

    public static final String getPublicLink(FileItem fileItem) {
        String linkPrefix = ApiConfig.getPublicLinkPrefix();
        if (!isShared(fileItem)) {
            return null;
        }
        // Unshared items get null, never the bare prefix.
        return linkPrefix + fileItem.getPublicHash();
    }

    public static final File getLocalFile(FileItem fileItem) {
        // Tries the FileCache copy first, which must match the item's size. Then comes the offline
        // localPath, then cachePath; those two only need to exist. Returns null when none is
        // found.
        File file = FileCache.companion.getCachedFile(fileItem);
        if (file == null) {
            file = getOfflineFile(fileItem);
        }
        return file != null ? file : getCachedFile(fileItem);
    }

    public static final File getOfflineFile(FileItem fileItem) {
        String localPath = fileItem.getLocalPath();
        if (localPath != null && localPath.length() != 0) {
            File file = new File(fileItem.getLocalPath());
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public static final File getCachedFile(FileItem fileItem) {
        String cachePath = fileItem.getCachePath();
        if (cachePath != null && cachePath.length() != 0) {
            File file = new File(fileItem.getCachePath());
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }
}
