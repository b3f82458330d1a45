/*
 * Shows a logbook date separator row. bind takes a TimestampEvent and puts its timestamp into the
 * row's dateText view, formatted as a date in the default style. Any other event type makes bind
 * throw, so this holder may only be bound to timestamp events.
 */
package com.evsatro.evsatro.ui.logbook;

import android.view.View;

import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikelogbook.events.LogbookEvent;
import com.evsatro.cloudikelogbook.events.TimestampEvent;
import com.telkomsel.cloudmax.R;

import java.text.DateFormat;
import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class DateSeparatorViewHolder extends LogBookAdapter.ItemViewHolder {

    @Override
    public void unbind() {
    }

    @Override
    public void bind(LogbookEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        super.bind(event);
        if (event instanceof TimestampEvent) {
            View itemView = this.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            FontTextView dateText = (FontTextView) itemView.findViewById(R.id.dateText);
            Intrinsics.checkNotNullExpressionValue(dateText, "itemView.dateText");
            // The timestamp is read as milliseconds since the epoch, as Date expects.
            dateText.setText((CharSequence) dateFormat.format(new Date(event.getTimestamp())));
        } else {
            throw new IllegalArgumentException("Event " + event + " is not " + Reflection.getOrCreateKotlinClass(TimestampEvent.class));
        }
    }

    /**
     * Shared by all instances and created once when the class loads, so it keeps the default
     * locale of that moment.
     */
    private static final DateFormat dateFormat;

    public static final DateSeparatorViewHolder.Companion Companion = new DateSeparatorViewHolder.Companion(null);

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    public DateSeparatorViewHolder(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
    }

    static {
        DateFormat dateInstance = DateFormat.getDateInstance();
        Intrinsics.checkNotNull(dateInstance);
        dateFormat = dateInstance;
    }
}
