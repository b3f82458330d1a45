/*
 * Spaces items side by side and paints a divider drawable in the gap to the right of each one
 * except the last. The divider is centred vertically in the list and, when padding clips, kept
 * inside the padded area.
 */
package com.evsatro.evsatro.ui.files.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
   private final Rect bounds = new Rect();
   private Drawable divider;

   public DividerDecoration(Context context, int drawableRes) {
      super();
      this.divider = ContextCompat.getDrawable(context, drawableRes);
   }

   @Override
   public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      // Compares the adapter position with the total item count, so only the final adapter item
      // gets no gap.
      if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
         outRect.setEmpty();
         return;
      }

      // The right offset equals the divider's intrinsic width, which is the strip the divider
      // later fills.
      outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
   }

   @Override
   public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
      // Saving here lets restore drop the clip so it does not affect later drawing.
      canvas.save();
      int top;
      int bottom;
      // the divider is centered vertically
      if (parent.getClipToPadding()) {
         // For height 100, top padding 10 and divider height 20, top is 10 + 40 = 50 and bottom is
         // 70.
         top = parent.getPaddingTop() + (parent.getHeight() - this.divider.getIntrinsicHeight()) / 2;
         bottom = this.divider.getIntrinsicHeight() + top;
         canvas.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);
      } else {
         top = (parent.getHeight() - this.divider.getIntrinsicHeight()) / 2;
         bottom = this.divider.getIntrinsicHeight() + top;
      }

      // no divider after the last child
      int lastIndex = parent.getChildCount() - 1;

      for(int index = 0; index < lastIndex; ++index) {
         View child = parent.getChildAt(index);
         RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
         if (layoutManager != null) {
            layoutManager.getDecoratedBoundsWithMargins(child, this.bounds);
         }

         // Adding translationX keeps the divider with a child that is being animated sideways.
         int right = this.bounds.right + Math.round(child.getTranslationX());
         int left = right - this.divider.getIntrinsicWidth();
         this.divider.setBounds(left, top, right, bottom);
         this.divider.draw(canvas);
      }

      canvas.restore();
   }
}
