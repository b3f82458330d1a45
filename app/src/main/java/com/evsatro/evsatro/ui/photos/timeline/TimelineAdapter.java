/*
 * Feeds a paged list of photo items, some of which are header markers, into header and photo rows,
 * and also serves as data source for the sticky header decoration and the fast scroller label.
 * View type 1 marks header items and 2 everything else, and onCreateViewHolder maps them to the
 * two holders. Header taps, on an in-list header row or on the pinned header, go to the same
 * item-click listener as photos. bindHeaderView formats the pinned header and caches that text in
 * headerLabel, which getHeaderLabel returns for every position.
 */
package com.evsatro.evsatro.ui.photos.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.utils.SelectionManager;
import com.evsatro.evsatro.ui.view.fastscroll.FastScroller;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.telkomsel.cloudmax.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TimelineAdapter
        extends PagedListAdapter<PhotoItem, RecyclerView.ViewHolder>
        implements TimelineHeaderDecoration.HeaderProvider, FastScroller.SectionLabelProvider {
    public static final Companion Companion = new Companion(null);
    /**
     * Rows are matched by id and rebound when equals reports a change, so PhotoItem equality
     * decides when a row refreshes.
     */
    private static final DiffUtil.ItemCallback<PhotoItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<PhotoItem>() {
        @Override
        public boolean areItemsTheSame(PhotoItem oldPhotoItem, PhotoItem newPhotoItem) {
            return oldPhotoItem.getId() == newPhotoItem.getId();
        }

        @Override
        public boolean areContentsTheSame(PhotoItem oldPhotoItem, PhotoItem newPhotoItem) {
            return Objects.equals(oldPhotoItem, newPhotoItem);
        }
    };
    /**
     * Shared by every bindHeaderView call; it is set from the item's time before each read.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    /**
     * Last pinned-header text; empty until the decoration has bound a header at least once.
     */
    private String headerLabel = "";
    /**
     * Passed unchanged to each photo holder's bind; this class does not read it otherwise.
     */
    private int selectedPosition;
    private Function1<? super PhotoItem, Unit> onItemClick;
    private SelectionManager selectionHelper;

    public TimelineAdapter() {
        super(DIFF_CALLBACK);
    }

    public final void setSelectedPosition(int adapterPosition) {
        selectedPosition = adapterPosition;
    }

    public final void setSelectionHelper(SelectionManager selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    public final void setOnItemClickListener(Function1<? super PhotoItem, Unit> listener) {
        onItemClick = listener;
    }

    @SuppressWarnings("unchecked")
    public final Function1<PhotoItem, Unit> getOnItemClickListener() {
        return (Function1<PhotoItem, Unit>) onItemClick;
    }

    @Override
    public boolean isHeaderPosition(int position) {
        boolean result = false;
        // Negative positions and null items both count as not a header.
        if (position >= 0) {
            PhotoItem photo = getItem(position);
            result = photo != null ? photo.isHeader() : false;
        }
        return result;
    }

    @Override
    public boolean onHeaderClick(int position) {
        // The listener receives the item at the pinned header's position, possibly null; true is
        // returned whether or not a listener is set.
        Function1 clickListener = onItemClick;
        if (clickListener != null) {
            Unit result = (Unit) clickListener.invoke(getItem(position));
        }

        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return viewType == 1
                ? (RecyclerView.ViewHolder) (new HeaderViewHolder(layoutInflater.inflate(R.layout.timeline_header,
                parent, false)))
                : (RecyclerView.ViewHolder) (new PhotoViewHolder(layoutInflater.inflate(R.layout.timeline_photo_item,
                parent, false)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof PhotoViewHolder) {
            ((PhotoViewHolder) viewHolder).bind(getItem(position), position, selectionHelper, selectedPosition);
        } else if (viewHolder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) viewHolder).bind(getItem(position));
            // Header rows send their item to the same listener as photo taps, using the holder's
            // current adapter position at click time.
            final RecyclerView.ViewHolder headerHolder = viewHolder;
            viewHolder.itemView.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                @Override
                public final void onClick(View onHeaderClick) {
                    Function1<PhotoItem, Unit> clickListener = getOnItemClickListener();
                    int currentPosition = headerHolder.getAdapterPosition();
                    if (clickListener != null && currentPosition != RecyclerView.NO_POSITION) {
                        Unit result = (Unit) clickListener.invoke(getItemAt(TimelineAdapter.this, currentPosition));
                    }
                }
            }));

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder, which treats 1 as a header and any other value as a
        // photo row.
        return isHeaderPosition(position) ? 1 : 2;
    }

    @Override
    public void bindHeaderView(View view, int position) {
        PhotoItem photo = getItem(position);
        if (photo != null) {
            Calendar headerCalendar = calendar;
            headerCalendar.setTimeInMillis(photo.getCreatedOrigAt());
            headerCalendar = calendar;
            App app = App.getInstance();
            // Unlike the in-list header holder, the pinned header takes its language from the
            // preferredLanguage string resource, resolved through the app's current activity,
            // while the zone stays the default; field 2 with style 2 is the full month name and
            // field 1 the year.
            String preferredLanguage = UiUtils.getString2((Context) app.getCurrentActivity(), R.string.preferredLanguage);
            String monthOfYear = headerCalendar.getDisplayName(2, 2, new Locale(preferredLanguage));
            int yearOfDate = calendar.get(1);

            // Stored so the fast scroller label matches the header most recently drawn.
            this.headerLabel = monthOfYear + ' ' + yearOfDate;
            if (view != null) {
                TextView header = (TextView) view.findViewById(R.id.timeline_header_text);
                if (header != null) {
                    header.setText(headerLabel);
                }
            }

        }
    }

    @Override
    public int getHeaderPosition(int position) {
        // Walks back to the nearest header at or above position, returning 0 if none exists.
        // Example: for items header, photo, photo, header, photo, position 2 gives 0 and position
        // 4 gives 3.
        while (!isHeaderPosition(position)) {
            --position;
            if (position < 0) {
                return 0;
            }
        }
        return position;
    }

    @Override
    public CharSequence getHeaderLabel(int position) {
        // The position is ignored: the label is whatever bindHeaderView last produced.
        return this.headerLabel;
    }

    @Override
    public int getHeaderLayoutId(int headerPosition) {
        return R.layout.timeline_header;
    }


    /**
     * Static accessor used by the header click listener in onBindViewHolder.
     */
    public static final PhotoItem getItemAt(TimelineAdapter adapter, int position) {
        return adapter.getItem(position);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
