/*
 * Draws a row of dots for a ViewPager2 whose first and last pages are extra wrap-around pages, so
 * an adapter with n items gets n-2 dots. Size, margin, drawables and animators are read from XML
 * attributes in init, with defaults filled in afterwards. setViewPager builds the dots and
 * registers a page callback and an adapter observer. Each page selection maps the page to a dot
 * through previousIndex, swaps the drawables and plays the selected animator on the new dot and
 * the unselected one on the old dot.
 */
package com.evsatro.evsatro.ui.utils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Interpolator
import androidx.annotation.AnimatorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.telkomsel.cloudmax.R

class InfinitePageIndicator(context: Context, attrs: AttributeSet) :
    LinearLayoutCompat(context, attrs) {

    /**
     * A value of -1 means the attribute was not set; applyDefaults then replaces it with a
     * dimension resource.
     */
    private var itemWidth: Int = -1
    private var itemHeight: Int = -1
    private var margin: Int = -1
    @AnimatorRes
    private var animatorResId: Int = R.anim.scale_with_alpha
    @AnimatorRes
    private var animatorReverseResId: Int = 0
    @DrawableRes
    private var selectedDrawableResId: Int = R.drawable.page_indicator
    @DrawableRes
    private var unselectedDrawableResId: Int = R.drawable.page_indicator

    /**
     * Child index of the highlighted dot, not a page index. -1 means no dot is highlighted yet, so
     * the first selection has no old dot to animate back.
     */
    private var selectedPosition: Int = -1
    private var viewPager: ViewPager2? = null
    private var selectedAnimator: Animator? = null
    /**
     * These are inflated separately from the live animators with duration 0, so new dots jump
     * straight to their final state. An Animator holds one target at a time, which is why each
     * role needs its own instance.
     */
    private var selectedTemplateAnimator: Animator? = null
    private var unselectedAnimatorReverse: Animator? = null
    private var unselectedTemplateAnimator: Animator? = null
    private val pageChangeListener: PageChangeListener = PageChangeListener()
    private val adapterDataObserver: AdapterDataObserver = AdapterDataObserver()
    private var observedAdapter: RecyclerView.Adapter<*>? = null

    /**
     * Both getters throw unless a pager with an adapter is set, so only call them after
     * setViewPager has stored one.
     */
    private val adapterCount get() = viewPager!!.adapter!!.itemCount
    private val currentItem get() = viewPager!!.currentItem

    init {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet?) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        readAttributes(context, attrs)
        applyDefaults(context)
    }

    /**
     * The numeric arguments are indices into the styled attribute array. When no unselected
     * drawable is given, it falls back to whatever selected drawable was resolved just before.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        attrs ?: return
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.InfinitePageIndicator
        )
        itemWidth = array.getDimensionPixelSize(
            6,
            -1
        )
        itemHeight = array.getDimensionPixelSize(
            4,
            -1
        )
        margin = array.getDimensionPixelSize(
            5, -1
        )
        animatorResId = array.getResourceId(
            0,
            R.anim.scale_with_alpha
        )
        animatorReverseResId = array.getResourceId(
            1,
            0
        )
        selectedDrawableResId = array.getResourceId(
            2,
            R.drawable.page_indicator
        )
        unselectedDrawableResId = array.getResourceId(
            3,
            selectedDrawableResId
        )
        array.recycle()
    }

    /**
     * This must run after readAttributes, because it only fills in values that are still negative
     * or zero. The animators are inflated here, once, so they use the resource ids that were
     * finally chosen.
     */
    private fun applyDefaults(context: Context) {
        if (itemWidth < 0) {
            itemWidth = resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_size)
        }
        if (itemHeight < 0) {
            itemHeight = resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_size)
        }
        if (margin < 0) {
            margin = resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_margin)
        }
        if (animatorResId == 0) {
            animatorResId = R.anim.scale_with_alpha
        }

        selectedAnimator = loadSelectedAnimator(context)
        selectedTemplateAnimator = loadSelectedAnimator(context).also { it.duration = 0 }

        unselectedAnimatorReverse = loadUnselectedAnimator(context)
        unselectedTemplateAnimator = loadUnselectedAnimator(context).also { it.duration = 0 }

        if (selectedDrawableResId == 0) {
            selectedDrawableResId = R.drawable.page_indicator
        }
        if (unselectedDrawableResId == 0) {
            unselectedDrawableResId = selectedDrawableResId
        }
    }

    private fun loadSelectedAnimator(context: Context): Animator =
        AnimatorInflater.loadAnimator(context, animatorResId)

    // without a reverse animator, the forward one is played backwards
    private fun loadUnselectedAnimator(context: Context): Animator =
        if (animatorReverseResId == 0) {
            AnimatorInflater.loadAnimator(context, animatorResId).also {
                it.interpolator = ReverseInterpolator()
            }
        } else {
            AnimatorInflater.loadAnimator(context, animatorReverseResId)
        }

    /**
     * The callback and observer are detached from any previous pager and adapter first. If the new
     * pager has no adapter, it is stored but nothing else is hooked up.
     */
    fun setViewPager(viewPager: ViewPager2) {
        this.viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        observedAdapter?.unregisterAdapterDataObserver(adapterDataObserver)
        observedAdapter = null
        this.viewPager = viewPager
        val adapter = viewPager.adapter ?: return
        rebuildIndicators()
        // Unregistering before registering keeps the callback from being attached twice when the
        // same pager is passed again.
        viewPager.unregisterOnPageChangeCallback(pageChangeListener)
        viewPager.registerOnPageChangeCallback(pageChangeListener)
        adapter.registerAdapterDataObserver(adapterDataObserver)
        observedAdapter = adapter
        // This triggers the selection for the current page by hand, because registering the
        // callback does not report the page that is already showing.
        pageChangeListener.onPageSelected(viewPager.currentItem)
    }

    /**
     * Rebuilding clears every child and then adds one dot per item between the first and last.
     * With a count of 5, pages 1 to 3 get dots, which end up as children 0 to 2.
     */
    private fun rebuildIndicators() {
        removeAllViews()

        val count = adapterCount
        if (count <= 0) return

        val currentPage = currentItem
        for (i in 1 until count - 1) {
            if (currentPage == i) {
                addDot(selectedDrawableResId, selectedTemplateAnimator!!)
            } else {
                addDot(unselectedDrawableResId, unselectedTemplateAnimator!!)
            }
        }
    }

    /**
     * Maps a page to its dot, wrapping the extra end pages around. With 5 items, page 0 gives dot
     * 2, page 4 gives dot 0, and page 2 gives dot 1.
     */
    private fun previousIndex(index: Int): Int {
        return when (index) {
            0 -> adapterCount - 3
            adapterCount - 1 -> 0
            else -> index - 1
        }
    }

    /**
     * The template animator is shared by every dot, so a run in progress is stopped before it is
     * retargeted. Otherwise the previous dot would be left half-animated.
     */
    private fun addDot(@DrawableRes drawableResId: Int, animator: Animator) {
        if (animator.isRunning) {
            animator.end()
            animator.cancel()
        }
        val dot = View(context)
        dot.setBackgroundResource(drawableResId)
        // The dot is added with the configured width and height first. Its LinearLayoutCompat
        // params are then fetched back so the horizontal margins can be set on them.
        addView(dot, itemWidth, itemHeight)
        val layoutParams = dot.layoutParams as LayoutParams
        layoutParams.leftMargin = margin
        layoutParams.rightMargin = margin
        dot.layoutParams = layoutParams
        animator.setTarget(dot)
        animator.start()
    }

    private inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            val nextAnimPosition = previousIndex(position)
            // Nothing happens when the page maps to the dot that is already highlighted, for
            // example when moving from an extra end page to the real page it stands for.
            if (selectedPosition == nextAnimPosition) return

            viewPager!!.adapter ?: return
            if (adapterCount <= 0) return
            if (unselectedAnimatorReverse!!.isRunning) {
                unselectedAnimatorReverse!!.end()
                unselectedAnimatorReverse!!.cancel()
            }
            if (selectedAnimator!!.isRunning) {
                selectedAnimator!!.end()
                selectedAnimator!!.cancel()
            }
            // The old dot gets the unselected drawable and the reverse animation. Any running
            // animations were ended first so that retargeting does not leave a dot stuck
            // mid-transition.
            if (selectedPosition >= 0) {
                getChildAt(selectedPosition)?.setBackgroundResource(unselectedDrawableResId)
                unselectedAnimatorReverse!!.setTarget(getChildAt(selectedPosition))
                unselectedAnimatorReverse!!.start()
            }
            getChildAt(nextAnimPosition)?.setBackgroundResource(selectedDrawableResId)
            selectedAnimator!!.setTarget(getChildAt(nextAnimPosition))
            selectedAnimator!!.start()
            selectedPosition = nextAnimPosition
        }
    }

    private inner class AdapterDataObserver : RecyclerView.AdapterDataObserver() {
        /**
         * Only the dot count is compared. A data change that keeps the item count the same leaves
         * the existing dots and highlight untouched.
         */
        override fun onChanged() {
            super.onChanged()
            val imageCount = adapterCount
            val indicatorCount = childCount
            // Dots are rebuilt only when the expected dot count differs from the current number of
            // children.
            if (maxOf(imageCount - 2, 0) == indicatorCount) {
                return
            }

            // The highlight index is recomputed from the pager's current page before the rebuild,
            // so the next onPageSelected compares against the new layout.
            selectedPosition = if (selectedPosition < imageCount) previousIndex(currentItem) else -1
            rebuildIndicators()
        }
    }

    /**
     * Maps animation progress so that 0 becomes 1 and 1 becomes 0, which plays an animator
     * backwards. For example, 0.25 becomes 0.75.
     */
    private class ReverseInterpolator: Interpolator {
        override fun getInterpolation(input: Float): Float {
            return Math.abs(1.0f - input)
        }
    }
}
