/*
 * Forwards a click on an album row to a callback, passing the album it was built with; when the
 * callback is null, the click does nothing.
 */
package com.evsatro.evsatro.ui.photos.albums.select;

import android.view.View;

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class AlbumClickListener implements View.OnClickListener {
   final Function1<? super AlbumItem, Unit> listener;
   final AlbumItem old;

   @Override
   public final void onClick(View view) {
      Function1<? super AlbumItem, Unit> listener = this.listener;
      if (listener != null) {
         listener.invoke(this.old);
      }
   }

   AlbumClickListener(Function1<? super AlbumItem, Unit> listener, AlbumItem old) {
      this.listener = listener;
      this.old = old;
   }
}
