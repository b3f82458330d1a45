/*
 * Spaces grid cells apart using PhotosHelper's item spacing, adding gaps only above and to the
 * left of each cell.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsatro.evsatro.ui.photos.helper.PhotosHelper

class GridSpacingItemDecoration() : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = (view.layoutParams as GridLayoutManager.LayoutParams)
        val spanIndex = position.spanIndex
        // Adapter positions below spanCount form the first row, e.g. positions 0 to 2 when
        // spanCount is 3; this holds only while every item spans one column.
        val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
        // The first row gets no top gap.
        outRect.top = if (parent.getChildAdapterPosition(view) < spanCount) 0 else PhotosHelper.instance.getItemSpacing()
        // Only cells in column 0 get no left gap, so the grid's left edge stays flush.
        outRect.left = if (spanIndex == 0) 0 else PhotosHelper.instance.getItemSpacing()
    }
}
