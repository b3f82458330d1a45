/*
 * Replaces any User-Agent header on every outgoing request with the string given at construction.
 * The method and body are kept, and the rebuilt request is passed down the chain.
 */
package com.evsatro.cloudikecontacts.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class UserAgentInterceptor implements Interceptor {
    final String userAgent;

    UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().header("User-Agent", this.userAgent).method(request.method(), request.body()).build());
    }
}
