package com.evsatro.evsatro.tool;

/** The push and analytics platform a device offers. */
public enum MobileServicesType {
    GOOGLE_SERVICES,
    HUAWEI_SERVICES,
    NONE
}
