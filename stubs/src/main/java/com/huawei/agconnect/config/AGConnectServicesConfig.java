package com.huawei.agconnect.config;

import android.content.Context;

/** Stand-in for Huawei AppGallery Connect's config (served only from Huawei's repository): no agconnect-services.json, so every key is absent. */
public class AGConnectServicesConfig {
    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    public String getString(String path) {
        return null;
    }
}
