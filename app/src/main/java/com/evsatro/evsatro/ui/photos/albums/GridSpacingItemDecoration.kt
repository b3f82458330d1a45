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
        // This cast assumes the RecyclerView uses a GridLayoutManager.
        val position = (view.layoutParams as GridLayoutManager.LayoutParams)
        val spanIndex = position.spanIndex
        val spanSize = position.spanSize
        outRect.top = if (spanIndex == spanSize) 0 else PhotosHelper.getItemSpacing()
        // The first column gets no left gap, so the grid sits flush with the left edge.
        outRect.left = if (spanIndex == 0) 0 else PhotosHelper.getItemSpacing()
    }
}
