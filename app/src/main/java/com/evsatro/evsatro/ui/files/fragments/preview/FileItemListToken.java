/*
 * Captures the generic type List<? extends FileItem>, so Gson can rebuild typed list elements when
 * reading.
 */
package com.evsatro.evsatro.ui.files.fragments.preview;

import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class FileItemListToken extends TypeToken<List<? extends FileItem>> {
    FileItemListToken() {
    }
}
