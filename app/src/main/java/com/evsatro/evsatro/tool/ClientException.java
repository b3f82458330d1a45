package com.evsatro.evsatro.tool;

/** A request could not be made from this side. */
public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
