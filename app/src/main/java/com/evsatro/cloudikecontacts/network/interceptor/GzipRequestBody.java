/*
 * Wraps a request body so its bytes are gzip-compressed as they are written, while reporting the
 * wrapped body's content type.
 */
package com.evsatro.cloudikecontacts.network.interceptor;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public final class GzipRequestBody extends RequestBody {
    final RequestBody body;

    GzipRequestBody(RequestBody body) {
        this.body = body;
    }

    @Override
    public MediaType contentType() {
        return this.body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Intrinsics.checkNotNullParameter(sink, "sink");
        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
        this.body.writeTo(gzipSink);
        // Closing flushes the buffered bytes and writes the gzip trailer; without it the server
        // would receive an incomplete stream.
        gzipSink.close();
    }

    // The compressed length is not known in advance.
    @Override
    public long contentLength() {
        return -1L;
    }
}
