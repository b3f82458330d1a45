/*
 * Lazy initializer that builds the day, abbreviated month and four-digit year formatter in the app
 * locale, used for identical timestamps, ranges across years, and ends outside the current year.
 */
package com.evsatro.evsatro.ui.photos.helper;

import java.text.SimpleDateFormat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DayMonthYearFormatProvider extends Lambda implements Function0 {
    public static final DayMonthYearFormatProvider INSTANCE = new DayMonthYearFormatProvider();

    private DayMonthYearFormatProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createDayMonthYearFormat();
    }

    public final SimpleDateFormat createDayMonthYearFormat() {
        return new SimpleDateFormat("dd MMM yyyy", DateRangeFormatter.localeOf(DateRangeFormatter.INSTANCE));
    }
}
