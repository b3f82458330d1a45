/*
 * Feeds paged album lists to a RecyclerView of tappable rows. The fragment hands over each
 * PagedList through submitList, and DIFF_CALLBACK lets the paging adapter work out which rows
 * changed. Each row is inflated once and rebound by AlbumViewHolder with the shared selection
 * callback.
 */
package com.evsatro.evsatro.ui.photos.albums.select;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;
import com.telkomsel.cloudmax.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SelectAlbumAdapter extends PagedListAdapter<AlbumItem, RecyclerView.ViewHolder> {
   public static final SelectAlbumAdapter.SelectAlbumAdapterCompanion Companion = new SelectAlbumAdapter.SelectAlbumAdapterCompanion(null);
   private static final DiffUtil.ItemCallback<AlbumItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<AlbumItem>() {
      @Override
      public boolean areItemsTheSame(AlbumItem oldAlbumItem, AlbumItem newAlbumItem) {
         // Two rows are the same album when their ids are equal; areEqual also counts two null ids
         // as equal.
         return Intrinsics.areEqual(oldAlbumItem.getId(), newAlbumItem.getId());
      }

      @Override
      public boolean areContentsTheSame(AlbumItem oldAlbumItem, AlbumItem newAlbumItem) {
         // Contents are compared through AlbumItem's equals; when it reports a difference, the row
         // is rebound.
         return Intrinsics.areEqual(oldAlbumItem, newAlbumItem);
      }
   };
   /**
    * Passed to every bound row and invoked with the album the user tapped.
    */
   private final Function1<? super AlbumItem, Unit> selectAlbumListener;

   public SelectAlbumAdapter(Function1<? super AlbumItem, Unit> selectAlbumListener) {
      super(DIFF_CALLBACK);
      this.selectAlbumListener = selectAlbumListener;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      // Inflated with attachToRoot false because RecyclerView attaches the row itself.
      View view = inflater.inflate(R.layout.albums_select_item, parent, false);
      return new AlbumViewHolder(view);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      ((AlbumViewHolder) viewHolder).bind(getItem(position), this.selectAlbumListener);
   }

   public static final class SelectAlbumAdapterCompanion {
      private SelectAlbumAdapterCompanion() {
      }

      public SelectAlbumAdapterCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
