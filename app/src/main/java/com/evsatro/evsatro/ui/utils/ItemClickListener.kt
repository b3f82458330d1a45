/*
 * Serves as one shared click, long-click and touch listener for many item views. setupItemClick
 * stores each view's position, data and id as tags, and the handlers read those tags back to call
 * the abstract item callbacks.
 */
package com.evsatro.evsatro.ui.utils

import android.view.MotionEvent
import android.view.View
import com.telkomsel.cloudmax.R

abstract class ItemClickListener : View.OnClickListener,
    View.OnLongClickListener,
    View.OnTouchListener {

    abstract fun onItemClick(v: View, position: Int, data: Any?, id: Any?)

    abstract fun onItemLongClick(v: View, position: Int, data: Any?, id: Any?): Boolean

    /**
     * This must be called for a view before it is clicked, since onClick casts the position tag to
     * a non-null Int. Calling it again on a recycled view overwrites the tags with the new item.
     */
    fun setupItemClick(view: View, position: Int, data: Any?, id: Any?) {
        view.setTag(R.id.recycler_item_click_support_view, view)
        view.setTag(R.id.recycler_item_click_support_pos, position)
        view.setTag(R.id.recycler_item_click_support_data, data)
        view.setTag(R.id.recycler_item_click_support_id, id)
        view.setOnClickListener(this)
        view.setOnLongClickListener(this)
        view.setOnTouchListener(this)
    }

    override fun onClick(v: View) {
        onItemClick(
            v,
            v.getTag(R.id.recycler_item_click_support_pos) as Int,
            v.getTag(R.id.recycler_item_click_support_data),
            v.getTag(R.id.recycler_item_click_support_id)
        )
    }

    /**
     * The value returned by onItemLongClick decides whether the long press is consumed.
     */
    override fun onLongClick(v: View): Boolean {
        return onItemLongClick(
            v,
            v.getTag(R.id.recycler_item_click_support_pos) as Int,
            v.getTag(R.id.recycler_item_click_support_data),
            v.getTag(R.id.recycler_item_click_support_id)
        )
    }

    /**
     * Returning false leaves the touch unconsumed, so the normal click and long-click handling
     * still runs.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }
}
