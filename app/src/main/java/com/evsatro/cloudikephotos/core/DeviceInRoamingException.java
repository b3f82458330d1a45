package com.evsatro.cloudikephotos.core;

import java.io.IOException;

/** Thrown by a network call while the device roams and the upload config forbids roaming. */
public final class DeviceInRoamingException extends IOException {
    public DeviceInRoamingException() {
        super("Device is in roaming");
    }
}
