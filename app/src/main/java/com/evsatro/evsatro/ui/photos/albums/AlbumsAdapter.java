/*
 * Feeds a paged list of AlbumItem into a RecyclerView, inflating albums_list_item rows and binding
 * each one through AlbumViewHolder. Items are diffed first by id and then by equals, so a changed
 * album is rebound in its existing row. The selection manager and the thumbnail width are plain
 * fields read at bind time, so rows bound before they are set get null and 0. The thumbnail height
 * is fixed when the adapter is built.
 */
package com.evsatro.evsatro.ui.photos.albums;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.SelectionManager;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.telkomsel.cloudmax.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AlbumsAdapter extends PagedListAdapter<AlbumItem, RecyclerView.ViewHolder> {

    public static final Companion Companion = new Companion(null);
    /**
     * areItemsTheSame compares ids only, so an album whose other fields change keeps its row, and
     * areContentsTheSame uses AlbumItem.equals to decide whether that row is rebound.
     */
    private static final DiffUtil.ItemCallback<AlbumItem> diffCallback = new DiffUtil.ItemCallback<AlbumItem>() {
        @Override
        public boolean areItemsTheSame(AlbumItem oldAlbumItem, AlbumItem newAlbumItem) {
            Intrinsics.checkNotNullParameter(oldAlbumItem, "oldAlbumItem");
            Intrinsics.checkNotNullParameter(newAlbumItem, "newAlbumItem");
            return Intrinsics.areEqual((Object) oldAlbumItem.getId(), (Object) newAlbumItem.getId());
        }

        @Override
        public boolean areContentsTheSame(AlbumItem oldAlbumItem, AlbumItem newAlbumItem) {
            Intrinsics.checkNotNullParameter(oldAlbumItem, "oldAlbumItem");
            Intrinsics.checkNotNullParameter(newAlbumItem, "newAlbumItem");
            return Intrinsics.areEqual(oldAlbumItem, newAlbumItem);
        }
    };
    private final int thumbHeight;
    private SelectionManager selectionListener;
    /**
     * Stays 0 until setThumbWidth is called and is passed unchanged to each bind as the cover's
     * override width.
     */
    private int thumbWidth;

    public AlbumsAdapter() {
        super(diffCallback);
        // Read once from PhotosHelper, so a later change to the helper's album height does not
        // reach this adapter.
        this.thumbHeight = PhotosHelper.instance.getAlbumItemHeight();
    }

    public final void setSelectionListener(SelectionManager listener) {
        this.selectionListener = listener;
    }

    public final void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        AlbumViewHolder.Companion companion = AlbumViewHolder.Companion;
        View view = inflater.inflate(R.layout.albums_list_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "layoutInflater.inflate(R…list_item, parent, false)");
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // getItem can return null for a position whose page is not loaded yet, and bind renders
        // that as a cleared placeholder row.
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        ((AlbumViewHolder) viewHolder).bind(getItem(position), position, this.selectionListener, this.thumbWidth, this.thumbHeight);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
