/*
 * Fills one album row of the selection list with a cover thumbnail, a title and a pluralized photo
 * count, and makes the row clickable. SelectAlbumAdapter creates it from the albums_select_item
 * layout and calls bind for each position, passing either an album or null. Rows are recycled, so
 * every bind rewrites the cover, both texts and the click listener. That way nothing from an
 * earlier album stays on screen.
 */
package com.evsatro.evsatro.ui.photos.albums.select;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.evsatro.evsatro.tool.UiUtils;
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper;
import com.evsatro.evsatro.ui.view.FontTextView;
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AlbumViewHolder extends RecyclerView.ViewHolder {
   public static final AlbumViewHolder.AlbumViewHolderCompanion Companion = new AlbumViewHolder.AlbumViewHolderCompanion(null);

   public AlbumViewHolder(View view) {
      super(view);
   }

   public final void bind(AlbumItem item, Function1<? super AlbumItem, Unit> listener) {
      // A null item is the paging adapter's placeholder for a position not loaded yet. Cover,
      // texts and listener are cleared so a recycled row shows no stale album and cannot be
      // tapped.
      if (item == null) {
         ((AppCompatImageView) itemView.findViewById(R.id.album_cover)).setImageDrawable(null);
         FontTextView titleView = (FontTextView) itemView.findViewById(R.id.album_title);
         titleView.setText("");
         FontTextView countView = (FontTextView) itemView.findViewById(R.id.album_count_items);
         countView.setText("");
         itemView.setOnClickListener(null);
      } else {
         PhotosHelper helper = PhotosHelper.instance;
         AppCompatImageView coverView = (AppCompatImageView) itemView.findViewById(R.id.album_cover);
         RequestBuilder<?> request = PhotosHelper.loadThumbnail$default(helper, coverView, item.getCover(), "SelectAlbumVH", false, false, 24, null);
         // When loadThumbnail returns no request, the image is cleared instead, so a recycled row
         // does not keep an earlier album's cover.
         if (request != null) {
            request.centerCrop();
            request.into((AppCompatImageView) itemView.findViewById(R.id.album_cover));
         } else {
            ((AppCompatImageView) itemView.findViewById(R.id.album_cover)).setImageDrawable(null);
         }

         FontTextView titleView = (FontTextView) itemView.findViewById(R.id.album_title);
         titleView.setText(item.getDescription());
         FontTextView countView = (FontTextView) itemView.findViewById(R.id.album_count_items);
         countView.setText(UiUtils.getQuantityString(itemView.getContext(),
               R.plurals.photos__album__countItems__format, item.getPhotoCount()));
         // A new listener is created on each bind and captures this item, so a tap reports the
         // album the row currently shows.
         itemView.setOnClickListener(new AlbumClickListener(listener, item));
      }
   }

   public static final class AlbumViewHolderCompanion {
      private AlbumViewHolderCompanion() {
      }

      public AlbumViewHolderCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
