package com.evsatro.cloudikecontacts.core.tools;

import org.threeten.bp.r;

public final class DateParser {
    public static final DateParser INSTANCE = new DateParser();

    private DateParser() {}

    /**
     * Null input gives null. Digits below a millisecond are dropped: 1.234567 seconds past the
     * epoch gives 1234.
     */
    public final Long parseToMillis(String str) {
        if (str != null) {
            r instant = r.a((CharSequence) str);
            return instant.d((org.threeten.bp.temporal.i) org.threeten.bp.temporal.a_2.INSTANT_SECONDS) * 1000
                    + instant.c((org.threeten.bp.temporal.i) org.threeten.bp.temporal.a_2.MILLI_OF_SECOND);
        }
        return null;
    }
}
