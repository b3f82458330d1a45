/*
 * Blocks network calls while the device is roaming unless ContactManager's trust setting is on.
 * When blocked, a DeviceInRoamingException is thrown before the request reaches the rest of the
 * chain.
 */
package com.evsatro.cloudikecontacts.network.interceptor;

import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.DeviceInRoamingException;
import com.evsatro.cloudikecontacts.util.NetworkUtil;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class RoamingInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        // Trust is checked first, so the roaming lookup runs only when trust is off.
        if (!ContactManager.instance.getTrustEnabled() && NetworkUtil.isRoaming()) {
            throw new DeviceInRoamingException();
        }
        Response response = chain.proceed(chain.request());
        Intrinsics.checkNotNullExpressionValue(response, "chain.proceed(request)");
        return response;
    }
}
