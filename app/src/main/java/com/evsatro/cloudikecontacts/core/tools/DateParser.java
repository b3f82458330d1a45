/*
 * Converts an ISO-8601 instant string, such as one ending in Z, to epoch milliseconds using
 * ThreeTenBP, returning null for null input and throwing on text it cannot parse.
 */
package com.evsatro.cloudikecontacts.core.tools;

import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoField;

public final class DateParser {
    public static final DateParser INSTANCE = new DateParser();

    private DateParser() {}

    public final Long parseToMillis(String str) {
        if (str != null) {
            Instant instant = Instant.parse((CharSequence) str);
            return instant.getLong(ChronoField.INSTANT_SECONDS) * 1000
                    + instant.get(ChronoField.MILLI_OF_SECOND);
        }
        return null;
    }
}
