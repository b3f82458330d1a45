/*
 * An OkHttp interceptor that rebuilds each request with the given User-Agent header, replacing any
 * existing value while keeping the method and body. It then passes the request on down the chain.
 */
package com.evsatro.cloudikefiles.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class UserAgentInterceptor implements Interceptor {
    final String userAgent;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request newRequest = request.newBuilder()
                .header("User-Agent", userAgent)
                .method(request.method(), request.body())
                .build();

        return chain.proceed(newRequest);
    }

    UserAgentInterceptor(final String userAgent) {
        super();
        this.userAgent = userAgent;
    }

}
