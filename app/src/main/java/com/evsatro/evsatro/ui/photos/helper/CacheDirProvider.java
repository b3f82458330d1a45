/*
 * Creates a new, uniquely named directory for downloads and returns its path, or null when the
 * directory could not be created. The directory sits under the app's primary external files
 * directory, in a "cache" folder. It implements Function0 so it can be passed where a supplier is
 * expected. PhotosHelper.downloadPhoto uses INSTANCE to get a fresh download target for each
 * download.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.evsatro.evsatro.ui.files.helper.FileActions;
import com.evsatro.cloudikefiles.core.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

final class CacheDirProvider implements Function0<String> {
    public static final CacheDirProvider INSTANCE = new CacheDirProvider();

    CacheDirProvider() {
    }

    @Override
    public String invoke() {
        return createCacheDirectory();
    }

    public final String createCacheDirectory() {
        try {
            Context context = FileManager.Companion.getContext();
            // Index 0 is the primary external storage volume. Its entry is null when that volume
            // is not currently available, and the IOException below handles that case.
            File file = ContextCompat.getExternalFilesDirs(context, null)[0];
            if (file == null) {
                throw new IOException("Failed to mount external files directory. Please make sure your device is not connected to any external device. If this is not the case try to reboot your device to eliminate this problem.");
            }
            // A random UUID gives each call its own folder, so two downloads never share a
            // directory. Example: "<external files dir>/cache/<uuid>/", always ending with a
            // separator.
            String cacheDir = file.getAbsolutePath() + File.separatorChar + "cache" + File.separatorChar + UUID.randomUUID().toString() + File.separatorChar;
            // Returns null when FileActions reports that it could not create the directory, so
            // callers must check for null before using the path.
            return FileActions.instance.createDirectory(cacheDir) ? cacheDir : null;
        } catch (Throwable thrown) {
            // Any Throwable, including the checked IOException above, is rethrown unchanged even
            // though the method declares no checked exceptions.
            throw CacheDirProvider.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
