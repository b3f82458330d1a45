/*
 * Streams a file, or only the part after a given byte offset, as an OkHttp request body so an
 * upload can resume where it stopped. writeTo opens the file and skips offset bytes. It then
 * copies the rest to the sink block by block, flushing each block and passing its size to the
 * progress listener. contentLength reports the same remainder.
 */
package com.evsatro.cloudikecontacts.core.uploader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Реализация okhttp RequestBody для пошаговой загрузки
 * содержимого файла с возможностью получения статистики
 * загрузки.
 */
public final class UpdateRequest extends RequestBody {
    public static final Companion Companion = new Companion(null);

    /**
     * Each read pulls at most 500 × 1024 = 512000 bytes, which is also the largest count ever
     * passed to onProgress.
     */
    private final static int BUFFER_SIZE = 500 * 1024;

    private final MediaType contentType;
    private final File file;
    private final long offset;
    private final ProgressListener progressListener;

    private final byte buffer[] = new byte[BUFFER_SIZE];
    /**
     * Set only when writeTo returns normally; later writeTo calls on the same instance still send
     * the file but report no progress.
     */
    private boolean finished = false;

    public interface ProgressListener {
        void onProgress(int writtenBytesCount);
    }

    public UpdateRequest(
            MediaType contentType,
            File file,
            long offset,
            ProgressListener progressObserver) {
        super();
        Intrinsics.checkNotNullParameter(contentType, "contentType");
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(progressObserver, "progressObserver");

        this.contentType = contentType;
        this.file = file;
        this.offset = offset;
        this.progressListener = progressObserver;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        // Counts the bytes after the resume point, matching what writeTo sends: a 1000-byte file
        // with offset 400 gives 600.
        return file.length() - offset;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Intrinsics.checkNotNullParameter(sink, "sink");

        Closeable closeable = new FileInputStream(file);
        Throwable cause = null;
        try {
            FileInputStream input = (FileInputStream) closeable;
            // Сдвигаем "курсор" на последнюю точку останова
            long left = offset;
            // skip may move fewer bytes than asked, so it repeats until the whole offset is
            // consumed.
            while (left > 0) {
                long skipped;
                try {
                    skipped = input.skip(left);
                } catch (IOException e) {
                    // Only file read failures become LoadFileException; sink errors below
                    // propagate as they are, so callers can tell the two apart by type.
                    throw new LoadFileException(e);
                }
                left -= skipped;
            }

            // Считываем содержимое файла блоками с учетом последней точки останова
            while (true) {
                int read;
                try {
                    read = input.read(buffer);
                } catch (IOException e) {
                    throw new LoadFileException(e);
                }

                // A count of -1 marks end of file and is the loop's only normal exit.
                if (read < 0) {
                    break;
                }

                sink.write(buffer, 0, read);
                // Flushing before the progress call means each reported block has already been
                // pushed to the sink.
                sink.flush();

                // Прогресс сообщается только до первой успешной записи тела
                if (!finished) {
                    progressListener.onProgress(read);
                }
            }
        } catch (Throwable e) {
            cause = e;
            throw e;
        } finally {
            // Closes the stream; if closing fails while an earlier error is set, that earlier
            // error is the one that propagates.
            CloseableKt.closeFinally(closeable, cause);
        }
        // Reached only after copying and closing succeed, so a failed attempt still reports
        // progress on its next writeTo.
        finished = true;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
