package com.evsatro.cloudikephotos.core;


/** Thrown when a family call is made while the user has no family. */
public final class FamilyNotFoundException extends RuntimeException {
    public FamilyNotFoundException(String message) {
        super(message);
    }
}
