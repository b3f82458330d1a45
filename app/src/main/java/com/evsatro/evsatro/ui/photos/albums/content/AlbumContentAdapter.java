/*
 * Shows a paged list of photos as a grid. Each row gets a timeline photo holder, bound with its
 * item, position, selection manager and thumbnail size. The selection manager and thumbnail size
 * are plain fields set through setters and read on every bind, so they should be set before the
 * first list is submitted. When a new paged list arrives, rows are matched with the static diff
 * callback.
 */
package com.evsatro.evsatro.ui.photos.albums.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.ui.photos.timeline.PhotoViewHolder;
import com.evsatro.evsatro.ui.utils.SelectionManager;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.telkomsel.cloudmax.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Album content grid. It reuses the timeline photo holder and layout, so a change there also
 * changes this grid.
 */
public final class AlbumContentAdapter extends PagedListAdapter<PhotoItem, RecyclerView.ViewHolder> {

    public static final Companion Companion = new Companion(null);

    /**
     * Rows match by photo id. Content is unchanged only when the items are equal by equals.
     */
    private static final DiffUtil.ItemCallback<PhotoItem> diffCallback = new DiffUtil.ItemCallback<PhotoItem>() {
        @Override
        public boolean areItemsTheSame(PhotoItem oldPhotoItem, PhotoItem newPhotoItem) {
            Intrinsics.checkNotNullParameter(oldPhotoItem, "oldPhotoItem");
            Intrinsics.checkNotNullParameter(newPhotoItem, "newPhotoItem");
            // Matching ids keep a row in place, so an edited item with the same id is rebound
            // rather than removed and inserted.
            return oldPhotoItem.getId() == newPhotoItem.getId();
        }

        @Override
        public boolean areContentsTheSame(PhotoItem oldPhotoItem, PhotoItem newPhotoItem) {
            Intrinsics.checkNotNullParameter(oldPhotoItem, "oldPhotoItem");
            Intrinsics.checkNotNullParameter(newPhotoItem, "newPhotoItem");
            return Intrinsics.areEqual(oldPhotoItem, newPhotoItem);
        }
    };
    /**
     * Stays 0 until setThumbSize is called. Setting it does not rebind rows already on screen.
     */
    private int thumbSize;
    /**
     * Null until setSelectionListener is called, and then passed as is to every bind.
     */
    private SelectionManager selectionListener;

    public AlbumContentAdapter() {
        // The callback is static, so every instance of this adapter diffs the same way.
        super(diffCallback);
    }

    public final void setSelectionListener(SelectionManager listener) {
        this.selectionListener = listener;
    }

    public final void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent applies its layout params, while false leaves attaching the view to
        // RecyclerView.
        View view = inflater.inflate(R.layout.timeline_photo_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "layoutInflater.inflate(R…hoto_item, parent, false)");
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates PhotoViewHolder. getItem may
        // return null for a placeholder that has not loaded yet.
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        ((PhotoViewHolder) viewHolder).bind(getItem(position), position, selectionListener, thumbSize);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
