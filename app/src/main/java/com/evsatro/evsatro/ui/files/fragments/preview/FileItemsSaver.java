/*
 * Writes the file items to an app-private file as a JSON array, one item at a time, so that a
 * newer save can stop it between items. It runs on FileItemsSaverExecutor, which calls setThread
 * before run. Because of that, interrupting the worker thread also counts as cancellation. run
 * builds the log tag before calling writeItems, which needs the tag. writeItems streams each item
 * through a Gson that leaves out fields named operation.
 */
package com.evsatro.evsatro.ui.files.fragments.preview;

import android.content.Context;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.evsatro.logging.DefaultImpls;
import com.evsatro.logging.Logger;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class FileItemsSaver implements Runnable {

    private final List<FileItem> items;
    /**
     * Comes from the holder's save counter. For example, index 2 gives the tag and thread name
     * FileItemsSaver-2-.
     */
    private final int index;

    public final int getIndex() {
        return this.index;
    }

    /**
     * Stays null if the saver runs outside the executor; then only cancel can stop it.
     */
    private Thread thread;

    public final void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * Any use before run sets it throws an uninitialized-property exception.
     */
    private String tag;

    public FileItemsSaver(List<FileItem> fileItems, int index) {
        super();
        Intrinsics.checkNotNullParameter(fileItems, "fileItems");
        this.items = fileItems;
        this.index = index;
        this.cancelled = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        StringBuilder tagBuilder = new StringBuilder();
        tagBuilder.append("FileItemsSaver-");
        tagBuilder.append(this.index);
        tagBuilder.append("-");
        this.tag = tagBuilder.toString();
        DefaultImpls.getLogger().info(this.tag, "Saving started");
        long startTime = System.currentTimeMillis();
        // The elapsed time below covers the whole write, while the logged count is always the full
        // list size, even after an early stop.
        this.writeItems();
        Logger logger = DefaultImpls.getLogger();
        String currentTag = this.tag;
        if (currentTag == null) {
            Intrinsics.throwUninitializedPropertyAccessException("TAG");
        }

        StringBuilder message = new StringBuilder();
        message.append("Writing file items took ");
        message.append(System.currentTimeMillis() - startTime);
        message.append("; items: ");
        message.append(this.items.size());
        logger.info(currentTag, message.toString());
    }

    /**
     * Only raises an atomic flag. The writer sees it at its next check, after finishing the
     * current item.
     */
    public final void cancel() {
        this.cancelled.set(true);
    }

    private final AtomicBoolean cancelled;

    /**
     * True once cancel was called or the worker's interrupt flag is set; isInterrupted reads that
     * flag without clearing it.
     */
    private boolean isCancelled() {
        boolean result;
        if (!this.cancelled.get()) {
            if (this.thread == null || !this.thread.isInterrupted()) {
                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    public static final FileItemsSaver.Companion Companion = new FileItemsSaver.Companion(null);

    private final void writeItems() {
        try {
            // Only serialization uses this exclusion, while FileItemsHolder reads the file with a
            // plain Gson.
            Gson gson = (new GsonBuilder()).addSerializationExclusionStrategy((ExclusionStrategy) (new OperationExclusionStrategy())).create();
            Context context = FileManager.Companion.getContext();
            int idx = 0;
            // Mode 0 is Context.MODE_PRIVATE: the file is replaced rather than appended to, so its
            // old contents are gone as soon as writing starts.
            FileOutputStream fos = context.openFileOutput("files_preview_media_frg_item_list", 0);
            Intrinsics.checkNotNullExpressionValue(fos, "fos");
            OutputStream outputStream = (OutputStream) fos;
            Charset charset = kotlin.text.Charsets.UTF_8;
            Writer writer = (Writer) (new OutputStreamWriter(outputStream, charset));
            BufferedWriter bufferedWriter = writer instanceof BufferedWriter ? (BufferedWriter) writer : new BufferedWriter(writer, 8192);
            bufferedWriter.write("[");
            for (FileItem item : this.items) {
                String jsonItem = gson.toJson(item);
                Logger logger = DefaultImpls.getLogger();
                String currentTag = this.tag;
                if (currentTag == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("TAG");
                }

                logger.debug(currentTag, jsonItem.toString());
                bufferedWriter.write(jsonItem);
                // A comma follows every item but the last. With 3 items, idx 0 and 1 get commas
                // and idx 2 does not, giving [a,b,c].
                if (idx < this.items.size() - 1) {
                    bufferedWriter.write(",");
                }

                // Checked after the item and its comma are written, so those stay in the file when
                // the loop stops.
                if (this.isCancelled()) {
                    Logger cancelLogger = DefaultImpls.getLogger();
                    String cancelTag = this.tag;
                    if (cancelTag == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("TAG");
                    }

                    cancelLogger.info(cancelTag, "Saving cancel detected");
                    break;
                }

                ++idx;
            }

            // Reached both after a normal end and after break.
            bufferedWriter.write("]");
            bufferedWriter.close();
            fos.close();
        } catch (Throwable thrown) {
            // Exceptions leave run unwrapped, and the executor's afterExecute still clears
            // currentSaver.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
