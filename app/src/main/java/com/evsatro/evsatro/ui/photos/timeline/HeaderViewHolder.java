/*
 * Displays a timeline section header row: binding a photo item sets the row's text to that item's
 * month name and year, read from its original creation time.
 */
package com.evsatro.evsatro.ui.photos.timeline;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.telkomsel.cloudmax.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    private final Calendar calendar;
    private TextView headerText;

    public HeaderViewHolder(View view) {
        super(view);
        View headerTextView = view.findViewById(R.id.timeline_header_text);
        headerText = (TextView) headerTextView;
        calendar = Calendar.getInstance(TimeZone.getDefault());
    }

    public final void bind(PhotoItem photo) {
        // A null item leaves whatever text the recycled row last showed.
        if (photo != null) {
            Calendar calendar = this.calendar;
            calendar.setTimeInMillis(photo.getCreatedOrigAt());
            // Calendar field 2 is MONTH and style 2 is LONG, giving the full month name in the
            // device locale and zone; field 1 below is YEAR.
            String monthOfYear = calendar.getDisplayName(2, 2, Locale.getDefault());
            int yearOfDate = calendar.get(1);
            headerText.setText(monthOfYear + ' ' + yearOfDate);
        }
    }
}
