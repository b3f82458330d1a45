/*
 * Spaces the cells of a grid by rewriting the margins of each square cell's inner item_layout
 * whenever RecyclerView asks for item offsets. outRect is never changed, so the cells themselves
 * get no decoration inset.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.graphics.Rect
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telkomsel.cloudmax.R.id as ViewIds
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.view.SquareRelativeLayout

internal class ItemOffsetDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only SquareRelativeLayout cells are adjusted, and any other view keeps its margins.
        if (view is SquareRelativeLayout) {
            val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
            // spanIndex is the column within the row, 0 for the leftmost, and it drives the
            // left-margin rule below.
            val position = layoutParams.spanIndex
            val rl = view.findViewById<RelativeLayout>(ViewIds.item_layout)
            val params = rl.layoutParams as RelativeLayout.LayoutParams
            // The first column gets no left spacing; vertical spacing is split between neighbouring rows
            params.leftMargin = if (position == 0) 0 else PhotosHelper.instance.getItemSpacing()
            // Example: a spacing of 10 gives 5 top and 5 bottom, so stacked rows end up 10 apart,
            // while 9 gives 4 and 4 through integer division.
            params.topMargin = PhotosHelper.instance.getItemSpacing() / 2
            params.bottomMargin = PhotosHelper.instance.getItemSpacing() / 2
            view.findViewById<RelativeLayout>(ViewIds.item_layout).layoutParams = params
        }
    }
}
