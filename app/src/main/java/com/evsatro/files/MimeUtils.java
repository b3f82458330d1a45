/*
 * Guesses a file's MIME type from the extension at the end of its absolute path, using Android's
 * MimeTypeMap. mimeTypeOf takes the text after the last dot, provided no path separator follows
 * that dot, lowercases it and looks it up. A lookup that finds nothing gives "other", so callers
 * always get a non-null string. Companion is the single shared instance through which callers
 * reach these methods.
 */
package com.evsatro.files;

import android.webkit.MimeTypeMap;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MimeUtils {


    public static final MimeHelper Companion = new MimeHelper();

    public static final class MimeHelper {

        public final String mimeTypeOf(File file) {
            Intrinsics.checkParameterIsNotNull(file, "file");
            String mimeType = null;
            String extension = this.extensionOf(file.getAbsolutePath());
            if (extension != null) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // Lowercasing makes "PHOTO.JPG" look up "jpg", so uppercase extensions still
                // resolve.
                String lowerExtension = extension.toLowerCase();
                Intrinsics.checkExpressionValueIsNotNull(lowerExtension, "(this as java.lang.String).toLowerCase()");
                mimeType = mimeTypeMap.getMimeTypeFromExtension(lowerExtension);
            }

            return mimeType != null?mimeType: "other";
        }

        private final String extensionOf(String path) {
            if(path == null) {
                return null;
            } else {
                int dotIndex = this.extensionDotIndex(path);
                String extension;
                // With no usable dot the extension is empty, and it still goes to the lookup.
                if(dotIndex == -1) {
                    extension = "";
                } else {
                    int start = dotIndex + 1;
                    extension = path.substring(start);
                    Intrinsics.checkExpressionValueIsNotNull(extension, "(this as java.lang.String).substring(startIndex)");
                }

                return extension;
            }
        }

        // index of the last dot, or -1 when a separator comes after it
        private final int extensionDotIndex(String path) {
            if(path == null) {
                return -1;
            } else {
                CharSequence chars = (CharSequence)path;
                // When there is no dot this is -1, and then any separator in the path also leads
                // to -1.
                int dotPos = StringsKt.lastIndexOf(chars, ".", StringsKt.getLastIndex(chars), false);
                String separator = File.separator;
                Intrinsics.checkExpressionValueIsNotNull(separator, "File.separator");
                // For "/sdcard/a.b/readme" the last separator comes after the dot, so -1 is
                // returned; "/sdcard/x.tar.gz" gives the last dot, so the extension is "gz".
                return StringsKt.lastIndexOf(chars, separator, StringsKt.getLastIndex(chars), false) > dotPos?-1: dotPos;
            }
        }

        private MimeHelper() {
        }

        public MimeHelper(DefaultConstructorMarker marker) {
            this();
        }
    }
}
