/*
 * OkHttp interceptor that sets every request's User-Agent header to the string given at
 * construction, replacing any existing value, and then passes the rebuilt request on. PhotoManager
 * adds it only for a non-empty user agent.
 */
package com.evsatro.cloudikephotos.core;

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
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request modifiedRequest = request.newBuilder()
                .header("User-Agent", userAgent)
                .method(request.method(), request.body())
                .build();
        return chain.proceed(modifiedRequest);
    }
}
