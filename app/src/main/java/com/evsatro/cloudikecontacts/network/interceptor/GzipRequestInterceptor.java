/*
 * Compresses outgoing request bodies with gzip by swapping in a GzipRequestBody and setting
 * Content-Encoding to gzip. Requests without a body go through unchanged, and so do requests that
 * already carry a non-empty Content-Encoding header, so a body is never encoded twice.
 */
package com.evsatro.cloudikecontacts.network.interceptor;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request;
        boolean shouldCompress;
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request originalRequest = chain.request();
        Intrinsics.checkNotNullExpressionValue(originalRequest, "chain.request()");
        if (originalRequest.body() == null) {
            shouldCompress = false;
        } else {
            CharSequence contentEncoding = originalRequest.header("Content-Encoding");
            // An empty Content-Encoding value counts as absent, so such a request is still
            // compressed; a header of "br", for example, leaves the request as it is.
            shouldCompress = !(contentEncoding != null && contentEncoding.length() != 0);
        }
        if (!shouldCompress) {
            Response response = chain.proceed(originalRequest);
            Intrinsics.checkNotNullExpressionValue(response, "chain.proceed(originalRequest)");
            return response;
        }
        RequestBody body = originalRequest.body();
        Intrinsics.checkNotNull(body);
        // The method and other headers are kept and only the body is wrapped. The body's length
        // becomes unknown (-1), so no fixed length is sent.
        request = originalRequest.newBuilder().header("Content-Encoding", "gzip").method(originalRequest.method(), compressBody(body)).build();
        Intrinsics.checkNotNullExpressionValue(request, "originalRequest.newBuild…!!))\n            .build()");
        Response compressedResponse = chain.proceed(request);
        Intrinsics.checkNotNullExpressionValue(compressedResponse, "chain.proceed(compressedRequest)");
        return compressedResponse;
    }

    private final RequestBody compressBody(RequestBody body) {
        return new GzipRequestBody(body);
    }
}
