package com.huawei.hms.common;

/** Stand-in for Huawei Mobile Services' API error (HMS is served only from Huawei's repository). */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
