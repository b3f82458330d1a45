package com.evsatro.logging;

/** The logger the app's code asks for; one instance, {@link Logger2}. */
public class Logger extends LogWriter {

    public static Logger getLogger() {
        return Logger2.INSTANCE;
    }

    public static Logger getInstance() {
        return Logger2.INSTANCE;
    }
}
