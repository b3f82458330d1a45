/*
 * A NetworkException carrying only a message, with no cause.
 */
package com.evsatro.evsatro.tool;

/** No network is connected. */
public class NetworkDisabledException extends NetworkException {
    public NetworkDisabledException(String message) {
        super(message, null);
    }
}
