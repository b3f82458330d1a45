/*
 * Two cleaner job kinds, each tied to a fixed integer code that getValue returns.
 */
package com.evsatro.evsatro.job;

public enum CleanerJobType {
    CLEANER_CHECK_STORAGE_SPACE_PERIODIC(1),
    CLEANER_CHECK_STORAGE_SPACE_CONTENT_TRIGGER(2);

    private final int value;

    CleanerJobType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
