package com.evsatro.evsatro.tool.errors;

/** The code could not be sent by SMS. */
public class SmsSendException extends Exception {
    public SmsSendException(String msg) {
        super(msg);
    }
}
