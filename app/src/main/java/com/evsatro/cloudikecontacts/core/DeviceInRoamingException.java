package com.evsatro.cloudikecontacts.core;

import java.io.IOException;

/**
 * A request refused because the device is roaming and trust is disabled. An IOException, so the
 * roaming interceptor can throw it through OkHttp.
 */
public final class DeviceInRoamingException extends IOException {
}
