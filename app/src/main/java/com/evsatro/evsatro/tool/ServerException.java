package com.evsatro.evsatro.tool;

/** The server answered, but not with what was asked for. */
public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
