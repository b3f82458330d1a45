/*
 * Lazy initializer that builds the day plus abbreviated month formatter in the app locale, used
 * for range ends in the current year and for starts in another month.
 */
package com.evsatro.evsatro.ui.photos.helper;

import java.text.SimpleDateFormat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DayMonthFormatProvider extends Lambda implements Function0 {
    public static final DayMonthFormatProvider INSTANCE = new DayMonthFormatProvider();

    private DayMonthFormatProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createDayMonthFormat();
    }

    public final SimpleDateFormat createDayMonthFormat() {
        return new SimpleDateFormat("dd MMM", DateRangeFormatter.localeOf(DateRangeFormatter.INSTANCE));
    }
}
