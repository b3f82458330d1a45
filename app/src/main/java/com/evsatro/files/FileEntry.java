/*
 * Holds one listed item: its display name, path, coarse kind, modification time in milliseconds,
 * size and a permission string such as "rw". Only the name can change after construction, so a
 * caller can relabel an entry, as storage roots are relabelled, without rebuilding it. The nested
 * kind enum turns a MIME type string into a kind by prefix, with the empty string standing for a
 * directory.
 */
package com.evsatro.files;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final  class FileEntry {
    private String name;
    private final String path;
    private final FileEntry.FileType type;
    /**
     * Milliseconds: file listings pass File.lastModified directly, and MediaStore rows are scaled
     * from seconds before they reach the constructor.
     */
    private final long modified;
    private final long size;
    private final String rights;

    public final String getName() {
        return this.name;
    }

    /**
     * Kotlin's parameter check throws on null, so the name is never null.
     */
    public final void setName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "<set-?>");
        this.name = name;
    }

    public final String getPath() {
        return this.path;
    }

    public final FileType getType() {
        return this.type;
    }

    public final long getModified() {
        return this.modified;
    }

    public final long getSize() {
        return this.size;
    }

    /**
     * Each reference argument is checked for null, so a null here fails at once rather than later
     * in a getter.
     */
    public FileEntry(String name, String path, FileType type, long modified, long size, String rights) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(rights, "rights");
        this.name = name;
        this.path = path;
        this.type = type;
        this.modified = modified;
        this.size = size;
        this.rights = rights;
    }

    /**
     * fromMimeType returns neither PREVIOUS nor FILE.
     */
    public enum FileType {
        IMAGE,
        VIDEO,
        AUDIO,
        TEXT,
        APPLICATION,
        DIR,
        PREVIOUS,
        OTHER,
        FILE;

        public static final FileType.FileTypeCompanion Companion = new FileType.FileTypeCompanion();

        public static final class FileTypeCompanion {

            public final FileType fromMimeType(String mimeType) {
                Intrinsics.checkParameterIsNotNull(mimeType, "mimeType");
                // The prefixes are tested in order and are case-sensitive: "image/png" gives
                // IMAGE, "text/plain" gives TEXT, but "Image/png" and the fallback "other" both
                // give OTHER; only the exact empty string gives DIR.
                return Intrinsics.areEqual(mimeType, "") ? FileType.DIR:
                        (StringsKt.startsWith(mimeType, "image", false) ? FileType.IMAGE:
                                (StringsKt.startsWith(mimeType, "video", false) ? FileType.VIDEO:
                                        (StringsKt.startsWith(mimeType, "application", false) ? FileType.APPLICATION:
                                                (StringsKt.startsWith(mimeType, "audio", false) ? FileType.AUDIO:
                                                        (StringsKt.startsWith(mimeType, "text", false) ? FileType.TEXT:
                                                                FileType.OTHER)))));
            }

            private FileTypeCompanion() {
            }

            public FileTypeCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

}
