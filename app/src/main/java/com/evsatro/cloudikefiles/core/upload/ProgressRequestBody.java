/*
 * Acts as an OkHttp request body that sends the slice content[offset, offset + length) in chunks
 * of up to 512000 bytes. It flushes after each chunk and reports start, per-chunk progress,
 * completion, or error to a listener. Once a write has fully finished, later calls to writeTo
 * still send the bytes but report nothing.
 */
package com.evsatro.cloudikefiles.core.upload;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public final class ProgressRequestBody extends RequestBody {
    private final byte[] content;
    /**
     * Set only after every byte has been written without an exception. From then on, all listener
     * calls are skipped.
     */
    private boolean completed;
    private final MediaType contentType;
    private final int length;
    private final int offset;
    private final ProgressListener progressListener;

    public interface ProgressListener {
        void onComplete();

        void onError();

        void onProgress(int bytes);

        void onStart();
    }

    @Override
    public long contentLength() {
        return (long) this.length;
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    /**
     * offset and length are not checked against content.length here.
     */
    public ProgressRequestBody(MediaType contentType, byte[] content, int offset, int length, ProgressListener progressListener) {
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(progressListener, "progressObserver");
        this.contentType = contentType;
        this.content = content;
        this.offset = offset;
        this.length = length;
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(okio.BufferedSink sink) throws IOException {
        Intrinsics.checkNotNullParameter(sink, "sink");
        if (!this.completed) {
            this.progressListener.onStart();
        }
        try {
            int written = 0;
            while (written < this.length) {
                // For length 1,200,000, the chunks are 512000, 512000 and 176000. With a length of
                // 0, the loop is skipped and onStart is followed directly by onComplete.
                int readBytes = Math.min(this.length - written, 512000);
                sink.write(this.content, this.offset + written, readBytes);
                sink.flush();
                written += readBytes;
                if (!this.completed) {
                    // Passes the size of this chunk, not a running total, so the listener must add
                    // the values up itself.
                    this.progressListener.onProgress(readBytes);
                }
            }
            if (!this.completed) {
                this.progressListener.onComplete();
            }
            this.completed = true;
        } catch (Exception e) {
            if (!this.completed) {
                this.progressListener.onError();
            }
            throw e;
        }

    }
}
