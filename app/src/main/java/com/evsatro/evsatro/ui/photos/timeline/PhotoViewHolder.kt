/*
 * Binds one grid cell to a PhotoItem by loading its thumbnail through PhotosHelper or falling back
 * to a static icon, setting the video and sync-status badges, and wiring clicks through
 * SelectionManager. In multiple-choice mode it compares the item's current selection with the
 * ItemState stored under its id to choose between animating the cover inset and snapping it. When
 * an animation is chosen, it writes a new ItemState back before starting, so a later rebind of the
 * same item sees the changed state.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.animation.ValueAnimator
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.telkomsel.cloudmax.R.id as ViewIds
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.utils.SelectionManager
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsel.cloudmax.R

internal class PhotoViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    companion object

    private var selectionManager: SelectionManager? = null

    /**
     * index and item id go to the click setup, and coverSize is applied to the image request only
     * when positive.
     */
    fun bind(item: PhotoItem?, index: Int, selectionManager: SelectionManager?, coverSize: Int) {
        this.selectionManager = selectionManager
        // A null item resets the cell to the generic image icon with both badges hidden and the
        // checkbox cleared, because a recycled view may still show an earlier item.
        if (item == null) {
            itemView.findViewById<AppCompatImageView>(ViewIds.cover).setImageResource(R.drawable.icon_grid_image)
            itemView.findViewById<AppCompatImageView>(ViewIds.photo_status).setVisible(false)
            itemView.findViewById<AppCompatImageView>(ViewIds.thumb_video).setVisible(false)
            itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).isChecked = false
        } else {
            // Videos and images get different icons, used as the placeholder while loading, as the
            // error image, and as the fallback when no request is built.
            val thumbnailIcon = if (item.mediaType == PhotoItem.MediaType.VIDEO) R.drawable.icon_grid_video
            else R.drawable.icon_grid_image
            val request = PhotosHelper.instance.loadThumbnail(
                itemView.findViewById<AppCompatImageView>(ViewIds.cover),
                item,
                "ItemVH",
                true,
                false
            )
            // When loadThumbnail returns null, nothing is loaded and the cover shows only the
            // static icon.
            if (request != null) {
                if (coverSize > 0) {
                    request.override(coverSize)
                }
                request.centerCrop()
                // A preview at a tenth of the size loads first, then the full request fills the
                // cover with center cropping.
                request.thumbnail(0.1f)
                request.placeholder(thumbnailIcon)
                request.error(thumbnailIcon)
                request.into(itemView.findViewById<AppCompatImageView>(ViewIds.cover))
            } else {
                itemView.findViewById<AppCompatImageView>(ViewIds.cover).setImageResource(thumbnailIcon)
            }
            itemView.findViewById<AppCompatImageView>(ViewIds.thumb_video).setVisible(item.mediaType == PhotoItem.MediaType.VIDEO)

            // DONE hides the status badge, UPLOADING shows the update icon, and every other status
            // shows the offline icon.
            when (item.syncStatus) {
                PhotoItem.SyncStatus.DONE -> itemView.findViewById<AppCompatImageView>(ViewIds.photo_status).setVisible(false)
                PhotoItem.SyncStatus.UPLOADING -> {
                    itemView.findViewById<AppCompatImageView>(ViewIds.photo_status).setVisible(true)
                    itemView.findViewById<AppCompatImageView>(ViewIds.photo_status).setImageResource(R.drawable.ic_status_update)
                }
                else -> {
                    itemView.findViewById<AppCompatImageView>(ViewIds.photo_status).setVisible(true)
                    itemView.findViewById<AppCompatImageView>(ViewIds.photo_status).setImageResource(R.drawable.ic_status_offline)
                }
            }
            selectionManager?.apply {
                setupItemClick(itemView.findViewById<View>(ViewIds.layout_clickable), index, item, item.id)

                if (isMultipleChoice()) {
                    val isSelected = isSelected(item.id)
                    val oldState = getItemState(item.id)
                    // isDeselect holds only for an item that is not selected now and has a stored
                    // state whose isExpanded is false. isSelect needs a selected item whose stored
                    // state has isSelected false. With no stored state, both are false and the
                    // else branch below snaps the margins.
                    val isDeselect = if (isSelected) {
                        false
                    } else {
                        oldState != null && oldState.isExpanded.not()
                    }
                    val isSelect = isSelected && oldState != null && oldState.isSelected.not()
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).setVisible(true)
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).isChecked = isSelected
                    itemView.findViewById<View>(ViewIds.item_gradient_top).setVisible(isSelected.not())

                    // Animate the cover inset only when the selection changed since the last bind
                    val params = itemView.findViewById<RelativeLayout>(ViewIds.item_cover_layout).layoutParams as RelativeLayout.LayoutParams
                    // With marginSize M, a select animates the inset from 0 to M over 200 ms and a
                    // deselect from M to 0. Otherwise the inset is set straight to M when selected
                    // or 0 when not.
                    val va = when {
                        isSelect -> {
                            // The state is stored before the animation starts, so binding this
                            // item again while it is still selected finds a changed stored state
                            // and no longer picks this branch.
                            putItemState(item.id, SelectionManager.ItemState(true, false))
                            ValueAnimator.ofInt(0, TimelinePagedFragment.marginSize())
                        }
                        isDeselect -> {
                            putItemState(item.id, SelectionManager.ItemState(false, true))
                            ValueAnimator.ofInt(TimelinePagedFragment.marginSize(), 0)
                        }
                        else -> {
                            val m = if (isSelected) TimelinePagedFragment.marginSize() else 0
                            params.bottomMargin = m
                            params.topMargin = m
                            params.leftMargin = m
                            params.rightMargin = m
                            itemView.findViewById<RelativeLayout>(ViewIds.item_cover_layout).requestLayout()
                            // The scale is reset because an earlier select in this recycled cell
                            // may have left the checkbox at 0 or part-way through its pop.
                            itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).scaleX = 1f
                            itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).scaleY = 1f
                            null
                        }
                    }
                    // Only a select pops the checkbox from scale 0 to 1 over 250 ms, and a
                    // deselect leaves its scale untouched.
                    if (isSelect) {
                        itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).run {
                            scaleX = 0f
                            scaleY = 0f
                        }
                        itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).animate().run {
                            duration = 250L
                            scaleX(1f)
                            scaleY(1f)
                            start()
                        }
                    }
                    va?.run {
                        // Each frame copies the animated value to all four sides of the captured
                        // params and requests a layout, which keeps the inset even.
                        addUpdateListener {
                            params.bottomMargin = it.animatedValue as Int
                            params.topMargin = params.bottomMargin
                            params.leftMargin = params.bottomMargin
                            params.rightMargin = params.bottomMargin
                            itemView.findViewById<RelativeLayout>(ViewIds.item_cover_layout).requestLayout()
                        }
                        duration = 200L
                        start()
                    }
                } else {
                    // Outside multiple-choice mode, the gradient, checkbox, inset and scale are
                    // all reset, undoing anything left by an earlier multiple-choice bind of this
                    // view.
                    itemView.findViewById<View>(ViewIds.item_gradient_top).setVisible(false)
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).isChecked = false
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).setVisible(false)
                    (itemView.findViewById<RelativeLayout>(ViewIds.item_cover_layout).layoutParams as RelativeLayout.LayoutParams).setMargins(0, 0, 0, 0)
                    itemView.findViewById<RelativeLayout>(ViewIds.item_cover_layout).requestLayout()
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).scaleX = 1f
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.checkbox_selected).scaleY = 1f
                }
            }
        }
    }
}
