/*
 * Holds the current list of logbook events and turns each position into a row. getItemViewType
 * maps the event's class to an ItemType ordinal, createItemViewHolder turns that ordinal back into
 * an inflated EventViewHolder or DateSeparatorViewHolder, and bindItem hands the event at the same
 * position to the holder. The RecyclerView callbacks only cast and delegate to these public
 * methods. A holder's unbind runs both when it is bound again and when it is recycled, so
 * per-event state is released on both paths. setItems is the only way to change the list, and
 * every change triggers a full refresh.
 */
package com.evsatro.evsatro.ui.logbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.cloudikelogbook.events.AlbumEvent;
import com.evsatro.cloudikelogbook.events.AlbumMessageEvent;
import com.evsatro.cloudikelogbook.events.DurationEvent;
import com.evsatro.cloudikelogbook.events.FamilyEvent;
import com.evsatro.cloudikelogbook.events.LogbookEvent;
import com.evsatro.cloudikelogbook.events.MessageEvent;
import com.evsatro.cloudikelogbook.events.PhotoCountEvent;
import com.evsatro.cloudikelogbook.events.PhotoIdsEvent;
import com.evsatro.cloudikelogbook.events.ScheduleEvent;
import com.evsatro.cloudikelogbook.events.TimestampEvent;
import com.evsatro.cloudikelogbook.events.TypedEvent;
import com.telkomsel.cloudmax.R;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

/**
 * Adapter for the logbook list. Rows are either event cards or date separators, and view types are
 * ItemType ordinals.
 */
public final class LogBookAdapter extends RecyclerView.Adapter {

    /**
     * Set to an empty list by the constructor, so getItemCount returns 0 until setItems is called.
     * Positions passed to the other methods index into this list.
     */
    private List<? extends LogbookEvent> items;

    /**
     * Handed to every EventViewHolder this adapter creates. Date separator rows never receive it.
     */
    private final LogBookNavigator navigator;

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast holds because createItemViewHolder only returns ItemViewHolder subclasses.
        this.recycleViewHolder((LogBookAdapter.ItemViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((LogBookAdapter.ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) this.createItemViewHolder(parent, viewType);
    }

    /**
     * Replaces the whole list reference rather than merging.
     */
    public final void setItems(List<? extends LogbookEvent> d) {
        Intrinsics.checkNotNullParameter(d, "d");
        this.items = d;
        // No diff is computed, so RecyclerView is told that every row may have changed and rebinds
        // whatever is visible.
        this.notifyDataSetChanged();
    }

    public LogBookAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // viewType must be an ItemType ordinal as produced by the type mapping below. Any other
        // value throws ArrayIndexOutOfBoundsException.
        LogBookAdapter.ItemType itemType = LogBookAdapter.ItemType.values()[viewType];
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LogBookAdapter.ItemViewHolder holder;
        switch (itemType) {
            case EVENT: {
                Object companion = EventViewHolder.Companion;
                View view = inflater.inflate(R.layout.item_logbook_event, parent, false);
                Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layou\u2026ook_event, parent, false)");
                LogBookNavigator eventNavigator = this.navigator;
                Context context = parent.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "parent.context");
                // Event rows get the navigator for their actions and the parent's context, taken
                // at creation time.
                holder = (LogBookAdapter.ItemViewHolder) (new EventViewHolder(view, eventNavigator, context));
                break;
            }
            case DAY_SEPARATOR: {
                Object companion = DateSeparatorViewHolder.Companion;
                View view = inflater.inflate(R.layout.item_logbook_date, parent, false);
                Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layou\u2026book_date, parent, false)");
                holder = (LogBookAdapter.ItemViewHolder) (new DateSeparatorViewHolder(view));
                break;
            }
            // Both ItemType constants are handled above, so this is reached only if a constant is
            // added to the enum without a matching case here.
            default:
                throw new NoWhenBranchMatchedException();
        }

        return holder;
    }

    public void bindItem(LogBookAdapter.ItemViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // position must lie within the current items.
        LogbookEvent event = this.items.get(position);
        // The holder checks the event type itself. DateSeparatorViewHolder, for example, throws if
        // it is given anything other than a TimestampEvent, so this mapping and getItemViewType
        // must agree.
        holder.bind(event);
    }

    /**
     * unbind runs before base recycling so a holder releases what it bound.
     */
    public void recycleViewHolder(LogBookAdapter.ItemViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.unbind();
        super.onViewRecycled((RecyclerView.ViewHolder) holder);
    }

    /**
     * Ordinals serve as view types, so reordering constants changes the mapping.
     */
    public static enum ItemType {

        EVENT,
        DAY_SEPARATOR;
    }

    @Override
    public int getItemCount() {
        // This counts rows, with separators included. A list of two TimestampEvents and five cards
        // gives 7.
        return this.items.size();
    }

    /**
     * Matches on the exact runtime class, not subclasses. A new event type must be listed here, or
     * this throws IllegalArgumentException.
     */
    @Override
    public int getItemViewType(int position) {
        // Worked example: a PhotoCountEvent at position 2 returns EVENT, ordinal 0. A
        // TimestampEvent returns DAY_SEPARATOR, ordinal 1. createItemViewHolder then maps 0 to
        // item_logbook_event and 1 to item_logbook_date.
        LogbookEvent event = this.items.get(position);
        Class eventClass = event.getClass();
        int viewType;
        // Every type listed here is rendered by EventViewHolder.
        if (!Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(AlbumEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(PhotoCountEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(FamilyEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(ScheduleEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(DurationEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(AlbumMessageEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(MessageEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(PhotoIdsEvent.class)) && !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(TypedEvent.class))) {
            // TimestampEvent is the only type shown as a date separator.
            if (Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(eventClass), Reflection.getOrCreateKotlinClass(TimestampEvent.class))) {
                viewType = LogBookAdapter.ItemType.DAY_SEPARATOR.ordinal();
            } else {
                StringBuilder message = new StringBuilder();
                message.append("Unsupported event type: ");
                message.append(event.getClass().getSimpleName());
                throw new IllegalArgumentException(message.toString());
            }
        } else {
            viewType = LogBookAdapter.ItemType.EVENT.ordinal();
        }

        return viewType;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a row slot and not a particular event. After
        // setItems, the same event at a different index gets a different id.
        return (long) position;
    }

    public LogBookAdapter(LogBookNavigator navigator) {
        super();
        Intrinsics.checkNotNullParameter(navigator, "navigator");
        // This same navigator instance is shared by every event row for the adapter's lifetime.
        this.navigator = navigator;
        // Starting with an empty list means getItemCount and getItemViewType never see a null list
        // before the first setItems.
        this.items = CollectionsKt.emptyList();
    }

    /**
     * Base row holder. Subclasses should call super.bind before binding their own data.
     */
    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * This runs from bind before any data is attached and again from recycleViewHolder, so it
         * can run on a holder that has bound nothing yet and must cope with that. It can also run
         * twice in a row.
         */
        public abstract void unbind();

        /**
         * Calls unbind first so a reused holder drops state from its previous event.
         */
        public void bind(LogbookEvent event) {
            Intrinsics.checkNotNullParameter(event, "event");
            this.unbind();
        }

        public ItemViewHolder(View view) {
            super(view);
            // The view is the row already inflated by createItemViewHolder with attachToRoot
            // false, so RecyclerView adds it to the list itself.
            Intrinsics.checkNotNullParameter(view, "view");
        }
    }
}
