package com.evsatro.evsatro.tool;

/** The server could not be reached. */
public class NetworkException extends Exception {
    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
