package com.evsatro.cloudikefiles.fs;

import java.io.File;

import kotlin.e.b.k;

public final class PathUtilsKt {
    /**
     * Absolute path of the parent. A path without a parent falls back to "/", so "a" gives "/".
     */
    public static final String safeParentPath(String path) {
        k.d(path, "$this$safeParentPath");
        String parentPath = safeParentFile(new File(path)).getAbsolutePath();
        k.b(parentPath, "File(this).safeParentPath().absolutePath");
        return parentPath;
    }

    public static final String withTrailingSlash(String path) {
        k.d(path, "$this$safePathEnd");
        return kotlin.k.f.a(path, new char[]{'/'}) + "/";
    }

    /**
     * Never returns null: a file with no parent maps to the root "/".
     */
    public static final File safeParentFile(File path) {
        k.d(path, "$this$safeParentPath");
        File parentFile = path.getParentFile();
        if(parentFile == null) {
            return new File("/");
        } else {
            return parentFile;
        }
    }
}
