/*
 * Lazy initializer that builds the two-digit day-of-month formatter in the app locale, used for
 * the start of a range whose ends share a month.
 */
package com.evsatro.evsatro.ui.photos.helper;

import java.text.SimpleDateFormat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DayFormatProvider extends Lambda implements Function0 {
    public static final DayFormatProvider INSTANCE = new DayFormatProvider();

    private DayFormatProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createDayFormat();
    }

    public final SimpleDateFormat createDayFormat() {
        return new SimpleDateFormat("dd", DateRangeFormatter.localeOf(DateRangeFormatter.INSTANCE));
    }
}
