/*
 * OkHttp interceptor that blocks requests while the device is roaming, unless the latest upload
 * config allows roaming uploads. Otherwise the request passes through untouched.
 */
package com.evsatro.cloudikephotos.network;

import com.evsatro.cloudikephotos.core.DeviceInRoamingException;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Interceptor;

public final class RoamingInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Object configValue = PhotoManager.getUploadManager().getConfigSubject().getValue();

        UploadConfig config = (UploadConfig) configValue;
        NetworkMonitor.NetworkState networkState = NetworkMonitor.INSTANCE.getState();
        if (!config.isRoamingUploadAllowed() && networkState.isRoaming()) {
            // Thrown before chain.proceed, so nothing is sent. RetryDelayMapper stops retrying
            // when it receives this exception.
            throw new DeviceInRoamingException();
        } else {
            Response response = chain.proceed(chain.request());
            return response;
        }
    }
}
