package com.evsatro.cloudikephotos.network;

import com.evsatro.cloudikephotos.core.DeviceInRoamingException;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.upload.UploadConfig;
import com.evsatro.cloudikephotos.network2.NetworkMonitor;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Interceptor;

/**
 * When config forbids roaming and the device is roaming, this throws before chain is used, so no
 * request goes out. The retry policy does not retry this exception.
 */
public final class RoamingInterceptor implements u {

    @Override
    public Response a(Interceptor.a_2 chain) throws IOException {
        Object configValue = PhotoManager.getUploadManager().getConfigChangeSubj().k();

        UploadConfig config = (UploadConfig) configValue;
        NetworkMonitor.NetworkState networkState = NetworkMonitor.INSTANCE.getState();
        if (!config.isRoamingAllowed() && networkState.isRoaming()) {
            throw new DeviceInRoamingException();
        } else {
            Response response = chain.a(chain.a());
            return response;
        }
    }
}
