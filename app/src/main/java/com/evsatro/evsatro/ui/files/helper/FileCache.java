/*
 * Finds or prepares per-file cache locations under the user data directory. The folder name is
 * built from an MD5 of the file's path plus its modifiedAt, so a file with a new modifiedAt maps
 * to a new folder and older copies are no longer found.
 */
package com.evsatro.evsatro.ui.files.helper;

import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FileCache {
    public static final FileCache.FileCacheCompanion companion = new FileCache.FileCacheCompanion(null);

    public static final class FileCacheCompanion {
        private FileCacheCompanion() {
        }

        public FileCacheCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final File getCachedFile(FileItem fileItem) {
            File file = new File(ConnectionManager.getUserDataDir(), buildCacheKey(fileItem) + "/" + fileItem.getName());
            if (!file.exists()) {
                return null;
            }
            // A cached copy counts only when its byte length equals the item's size; otherwise the
            // mismatch is logged and the copy is treated as absent.
            if (file.length() == fileItem.getSize()) {
                return file;
            }
            LogUtils.logWarning("FilesCache", "getCachedFile> size changed: cached= " + file.length() + ", current= " + fileItem.getSize());
            return null;
        }

        public final File getCacheDir(FileItem fileItem) {
            File file = new File(ConnectionManager.getUserDataDir(), buildCacheKey(fileItem));
            // Uses the same key as getCachedFile, so a file saved here under the item's name is
            // the one getCachedFile later looks up.
            file.mkdirs();
            return file;
        }

        private final String buildCacheKey(FileItem fileItem) {
            // For example, a modifiedAt of 42 gives the MD5 of the path followed by "_42".
            return AppUtils2.md5(fileItem.getPath()) + '_' + fileItem.getModifiedAt();
        }
    }
}
