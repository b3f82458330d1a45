/*
 * Shows a plain list of photo and video thumbnails and reports taps on them to a callback. The
 * adapter owns the list returned by getItems. Its size is the item count and each position is
 * bound straight from it, so rows show that list's contents at the time they are bound. Each row
 * loads its thumbnail through PhotosHelper with a type icon as placeholder and error image, and
 * overlays a video marker and a sync-status badge. Tapping the row's clickable layout passes its
 * item to the callback, which defaults to a no-op handler.
 */
package com.evsatro.evsatro.ui.photos.albums.create;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.utils.ViewUtilsKt;
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;
import com.telkomsel.cloudmax.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeletePhotoAdapter extends RecyclerView.Adapter {
    /**
     * Shared by every row; each view holder calls it with the item it captured when it was bound.
     */
    private final Function1<PhotoItem, Unit> onItemClick;
    /**
     * Starts empty, and nothing in this class reassigns it, so the same list instance serves for
     * the adapter's whole lifetime.
     */
    private List<PhotoItem> items;

    public DeletePhotoAdapter(Function1<? super PhotoItem, Unit> onItemClick) {
        super();
        Intrinsics.checkNotNullParameter(onItemClick, "onItemClick");
        this.onItemClick = (Function1<PhotoItem, Unit>) onItemClick;
        this.items = new ArrayList();
    }

    // Kotlin default-argument constructor: bit 0 of the mask selects the no-op click handler
    public DeletePhotoAdapter(Function1 onItemClick, int mask, DefaultConstructorMarker marker) {
        // For example, the no-argument constructor passes mask 1, so its null handler is ignored
        // and IgnoreItemClick is used; with mask 0 the given handler is kept.
        this((mask & 1) != 0 ? (Function1) IgnoreItemClick.INSTANCE : onItemClick);
    }

    public DeletePhotoAdapter() {
        this(null, 1, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DeletePhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) createHolder(parent, viewType);
    }

    /**
     * createHolder and bindHolder do the work behind the RecyclerView callbacks, typed to
     * DeletePhotoViewHolder.
     */
    public DeletePhotoViewHolder createHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.delete_photo_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "LayoutInflater.from(pare…hoto_item, parent, false)");
        return new DeletePhotoViewHolder(view);
    }

    public void bindHolder(DeletePhotoViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Reads the list directly, so a position past its end throws IndexOutOfBoundsException;
        // the list must not shrink without the RecyclerView being notified.
        holder.bind(this.items.get(i), this.onItemClick);
    }

    /**
     * Returns the live list itself, so edits made through it change what later binds show.
     */
    public final List<PhotoItem> getItems() {
        return this.items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Default click handler that ignores the clicked item
    private static final class IgnoreItemClick extends Lambda implements Function1 {
        public static final IgnoreItemClick INSTANCE;

        /**
         * Checks that the argument is not null, does nothing else and returns Unit.
         */
        @Override
        public Object invoke(Object o) {
            onItemClick((PhotoItem) o);
            return Unit.INSTANCE;
        }

        IgnoreItemClick() {
            super(1);
        }

        public final void onItemClick(PhotoItem it) {
            Intrinsics.checkNotNullParameter(it, "it");
        }

        static {
            INSTANCE = new IgnoreItemClick();
        }
    }

    public static final class DeletePhotoViewHolder extends RecyclerView.ViewHolder {
        public DeletePhotoViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
        }

        /**
         * A null item shows the generic image icon with the status badge and video marker hidden,
         * and this call sets no click listener for it.
         */
        public final void bind(final PhotoItem item, final Function1<? super PhotoItem, Unit> onItemClick) {
            Intrinsics.checkNotNullParameter(onItemClick, "onItemClick");
            // The fallback icon for placeholder and error; e.g. a VIDEO item shows icon_grid_video
            // while its thumbnail loads or if the load fails.
            int res = R.drawable.icon_grid_image;
            if (item == null) {
                View itemView = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
                ((AppCompatImageView) itemView.findViewById(R.id.cover)).setImageResource(R.drawable.icon_grid_image);
                View itemView2 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView2, "itemView");
                AppCompatImageView photoStatus = (AppCompatImageView) itemView2.findViewById(R.id.photo_status);
                Intrinsics.checkNotNullExpressionValue(photoStatus, "itemView.photo_status");
                ViewUtilsKt.setVisible(photoStatus, false);
                View itemView3 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView3, "itemView");
                AppCompatImageView thumbVideo = (AppCompatImageView) itemView3.findViewById(R.id.thumb_video);
                Intrinsics.checkNotNullExpressionValue(thumbVideo, "itemView.thumb_video");
                ViewUtilsKt.setVisible(thumbVideo, false);
            } else {
                if (item.getMediaType() == PhotoItem.MediaType.VIDEO) {
                    res = R.drawable.icon_grid_video;
                }
                PhotosHelper photosHelper = PhotosHelper.instance;
                View itemView4 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView4, "itemView");
                AppCompatImageView cover = (AppCompatImageView) itemView4.findViewById(R.id.cover);
                Intrinsics.checkNotNullExpressionValue(cover, "itemView.cover");
                // Asks the helper for a Glide request for this item, or null when none can be
                // built.
                RequestBuilder request = PhotosHelper.loadThumbnail$default(photosHelper, (View) cover, item, null, false, false, 28, null);
                if (request != null) {
                    request.centerCrop();
                    // thumbnail(0.1f) makes Glide show a tenth-size image first, then the full
                    // one, and the type icon stands in before either is ready.
                    request.thumbnail(0.1f);
                    request.placeholder(res);
                    request.error(res);
                    View itemView5 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView5, "itemView");
                    request.into((AppCompatImageView) itemView5.findViewById(R.id.cover));
                } else {
                    // No loader available: show the static type icon instead
                    View itemView6 = this.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView6, "itemView");
                    ((AppCompatImageView) itemView6.findViewById(R.id.cover)).setImageResource(res);
                }
                View itemView7 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView7, "itemView");
                AppCompatImageView thumbVideo2 = (AppCompatImageView) itemView7.findViewById(R.id.thumb_video);
                Intrinsics.checkNotNullExpressionValue(thumbVideo2, "itemView.thumb_video");
                // Shown only for VIDEO media and hidden otherwise, so a recycled row does not keep
                // the marker from an earlier video.
                ViewUtilsKt.setVisible(thumbVideo2, item.getMediaType() == PhotoItem.MediaType.VIDEO);
                PhotoItem.SyncStatus syncStatus = item.getSyncStatus();
                // DONE hides the badge, UPLOADING shows the update icon, and every other status
                // falls to the default case and shows the offline icon.
                switch (syncStatus) {
                    case DONE: {
                        View itemView8 = this.itemView;
                        Intrinsics.checkNotNullExpressionValue(itemView8, "itemView");
                        AppCompatImageView photoStatus2 = (AppCompatImageView) itemView8.findViewById(R.id.photo_status);
                        Intrinsics.checkNotNullExpressionValue(photoStatus2, "itemView.photo_status");
                        ViewUtilsKt.setVisible(photoStatus2, false);
                        break;
                    }
                    case UPLOADING: {
                        View itemView9 = this.itemView;
                        Intrinsics.checkNotNullExpressionValue(itemView9, "itemView");
                        AppCompatImageView photoStatus3 = (AppCompatImageView) itemView9.findViewById(R.id.photo_status);
                        Intrinsics.checkNotNullExpressionValue(photoStatus3, "itemView.photo_status");
                        ViewUtilsKt.setVisible(photoStatus3, true);
                        View itemView10 = this.itemView;
                        Intrinsics.checkNotNullExpressionValue(itemView10, "itemView");
                        ((AppCompatImageView) itemView10.findViewById(R.id.photo_status)).setImageResource(R.drawable.ic_status_update);
                        break;
                    }
                    default: {
                        View itemView11 = this.itemView;
                        Intrinsics.checkNotNullExpressionValue(itemView11, "itemView");
                        AppCompatImageView photoStatus4 = (AppCompatImageView) itemView11.findViewById(R.id.photo_status);
                        Intrinsics.checkNotNullExpressionValue(photoStatus4, "itemView.photo_status");
                        ViewUtilsKt.setVisible(photoStatus4, true);
                        View itemView12 = this.itemView;
                        Intrinsics.checkNotNullExpressionValue(itemView12, "itemView");
                        ((AppCompatImageView) itemView12.findViewById(R.id.photo_status)).setImageResource(R.drawable.ic_status_offline);
                        break;
                    }
                }
                View itemView13 = this.itemView;
                Intrinsics.checkNotNullExpressionValue(itemView13, "itemView");
                // Each bind sets a fresh listener that captures this bind's item, so a tap reports
                // the item currently shown and not one the view held earlier.
                itemView13.findViewById(R.id.layout_clickable).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onItemClick.invoke(item);
                    }
                });
            }
        }
    }
}
