/*
 * Builds a short label for a span between two millisecond timestamps, dropping the year, month or
 * second date when it repeats. The locale and three SimpleDateFormat patterns are created lazily
 * by the provider classes on first use and then shared. Year, month and day come from a fresh
 * default-zone Calendar on each call.
 */
package com.evsatro.evsatro.ui.photos.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DateRangeFormatter {
    /**
     * NONE mode uses no locking, so first access from two threads at once could build a value
     * twice, and the shared SimpleDateFormat objects suit one thread at a time.
     */
    private static final Lazy localeLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0) LocaleProvider.INSTANCE);
    private static final Lazy dayMonthYearFormatLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0) DayMonthYearFormatProvider.INSTANCE);
    private static final Lazy dayMonthFormatLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0) DayMonthFormatProvider.INSTANCE);
    private static final Lazy dayFormatLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0) DayFormatProvider.INSTANCE);
    /**
     * The providers read the locale through INSTANCE; this works because getValue is first called
     * only after class initialization has assigned it.
     */
    public static final DateRangeFormatter INSTANCE = new DateRangeFormatter();

    private DateRangeFormatter() {
    }

    public static final Locale localeOf(DateRangeFormatter formatter) {
        return formatter.getLocale();
    }

    /**
     * Start and end are printed in the order given, and nothing checks that start precedes end.
     */
    public final String formatRange(long startTime, long endTime) {
        if (startTime == endTime) {
            return formatDate(startTime, getDayMonthYearFormat());
        }
        int startYear = getYear(startTime);
        int endYear = getYear(endTime);
        if (startYear != endYear) {
            return formatDate(startTime, getDayMonthYearFormat()) + " - " + formatDate(endTime, getDayMonthYearFormat());
        }
        int currentYear = getYear(System.currentTimeMillis());
        int startMonth = getMonth(startTime);
        int endMonth = getMonth(endTime);
        // The same calendar day at different times collapses to one date, and the year is left off
        // only when that day is in the current year.
        if (startMonth == endMonth && getDayOfMonth(startTime) == getDayOfMonth(endTime)) {
            return formatDate(endTime, currentYear == endYear ? getDayMonthFormat() : getDayMonthYearFormat());
        }
        // Within one year, the same month gives dd - dd MMM and different months give dd MMM - dd
        // MMM; the end side gains yyyy when the year is not the current one.
        return formatDate(startTime, startMonth == endMonth ? getDayFormat() : getDayMonthFormat()) + " - " + formatDate(endTime, currentYear == endYear ? getDayMonthFormat() : getDayMonthYearFormat());
    }

    private final String formatDate(long time, SimpleDateFormat format) {
        String formatted = format.format(new Date(time));
        Intrinsics.checkNotNullExpressionValue(formatted, "format.format(Date(time))");
        return formatted;
    }

    private final int getYear(long time) {
        Calendar instance = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "calendar");
        instance.setTimeInMillis(time);
        // Field 1 is Calendar.YEAR; getMonth reads 2 (MONTH, zero-based) and getDayOfMonth reads 5
        // (DAY_OF_MONTH).
        return instance.get(1);
    }

    private final int getMonth(long time) {
        Calendar instance = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "calendar");
        instance.setTimeInMillis(time);
        return instance.get(2);
    }

    private final int getDayOfMonth(long time) {
        Calendar instance = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "calendar");
        instance.setTimeInMillis(time);
        return instance.get(5);
    }

    private final Locale getLocale() {
        return (Locale) localeLazy.getValue();
    }

    private final SimpleDateFormat getDayMonthYearFormat() {
        return (SimpleDateFormat) dayMonthYearFormatLazy.getValue();
    }

    private final SimpleDateFormat getDayMonthFormat() {
        return (SimpleDateFormat) dayMonthFormatLazy.getValue();
    }

    private final SimpleDateFormat getDayFormat() {
        return (SimpleDateFormat) dayFormatLazy.getValue();
    }
}
