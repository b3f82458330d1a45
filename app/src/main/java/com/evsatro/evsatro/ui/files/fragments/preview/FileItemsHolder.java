/*
 * Keeps one process-wide list of file items in memory and persists it to an app-private file.
 * getItems returns the cached list, and when nothing is cached it first reads the file on the
 * calling thread through loadItems and readItemsFromFile. saveItems hands the list to a new
 * FileItemsSaver on a single-thread executor. Before that it asks the saver that is running to
 * stop. The executor publishes that running saver in currentSaver, which is how saveItems finds
 * it.
 */
package com.evsatro.evsatro.ui.files.fragments.preview;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.logging.DefaultImpls;
import com.evsatro.logging.Logger;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class FileItemsHolder {

    public static final FileItemsHolder INSTANCE = new FileItemsHolder();
    private static List<FileItem> cachedItems;

    private static final FileItemsSaverExecutor executor = new FileItemsSaverExecutor();
    /**
     * The executor sets this when a saver starts and clears it when the saver ends, so it never
     * holds a saver that is still queued.
     */
    private static final AtomicReference<FileItemsSaver> currentSaver = new AtomicReference<>();
    /**
     * Numbers the savers 0, 1, 2 and so on for their thread names and log tags.
     */
    private static final AtomicInteger saveCounter = new AtomicInteger();

    private FileItemsHolder() {
    }

    public final AtomicReference<FileItemsSaver> getCurrentSaver() {
        return currentSaver;
    }

    public final void setItems(List<FileItem> items) {
        Intrinsics.checkNotNullParameter(items, "items");
        cachedItems = items;
    }

    public final List<FileItem> getItems() {
        List<FileItem> items = cachedItems;
        if (items != null) {
            return items;
        }
        FileItemsHolder.INSTANCE.loadItems();
        // readItemsFromFile either returns a list or throws, so this fallback only guards the
        // field.
        if ((items = FileItemsHolder.cachedItems) == null) {
            return CollectionsKt.emptyList();
        }
        return items;
    }

    public final void saveItems() {
        FileItemsSaver activeSaver = currentSaver.get();
        // Only the running saver is cancelled. Savers still queued run afterwards in order, each
        // rewriting the whole file, so the last one to run decides the contents.
        if (activeSaver != null) {
            activeSaver.cancel();
        }
        List items = cachedItems;
        // Nothing is written while no list has been set or loaded.
        if (items != null) {
            executor.execute(new FileItemsSaver(items, saveCounter.getAndIncrement()));
        }
    }

    /**
     * Stores the list that was read and logs the milliseconds taken and the item count.
     */
    private final void loadItems() {
        DefaultImpls.getLogger().info("FileItemsHolder", "Starting loading file items");
        long startTime = System.currentTimeMillis();
        List items = this.readItemsFromFile();
        FileItemsHolder.cachedItems = items;
        Logger logger = DefaultImpls.getLogger();
        StringBuilder builder = new StringBuilder();
        builder.append("Reading file items took ");
        builder.append(System.currentTimeMillis() - startTime);
        builder.append("; items: ");
        List<FileItem> loadedItems = cachedItems;
        logger.debug("FileItemsHolder",
                builder.append(loadedItems != null ? Integer.valueOf(loadedItems.size()) : null).toString());
    }

    /**
     * Reads the JSON array written by FileItemsSaver. A malformed or partly written file is logged
     * and does not throw. A missing file (nothing saved yet) reads as an empty list.
     */
    private final List<FileItem> readItemsFromFile() {
        try {
            Gson gson = new Gson();
            FileInputStream fis = FileManager.Companion.getContext().openFileInput("files_preview_media_frg_item_list");
            Intrinsics.checkNotNullExpressionValue(fis, "fis");
            InputStream inputStream = (InputStream) fis;
            Charset charset = kotlin.text.Charsets.UTF_8;
            Reader reader = (Reader) (new InputStreamReader(inputStream, charset));
            // An InputStreamReader is never a BufferedReader, so this always wraps it with an
            // 8192-character buffer.
            BufferedReader bufferedReader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader, 8192);
            Type type = (new FileItemListToken()).getType();
            List items = null;

            List list;
            try {
                // Gson returns null for an empty document. That case and a parse failure both end
                // as the empty list below.
                list = gson.fromJson(bufferedReader, type);
            } catch (Exception e) {
                DefaultImpls.getLogger().info("FileItemsHolder", "Exception caught", e);
                list = items;
            } finally {
                bufferedReader.close();
                fis.close();
            }

            if (list == null) {
                list = CollectionsKt.emptyList();
            }

            return list;
        } catch (java.io.FileNotFoundException e) {
            return CollectionsKt.emptyList();
        } catch (Throwable thrown) {
            // Any other failure, such as an I/O error while closing, reaches the caller of
            // getItems unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
