/*
 * Pages through the personal or family timeline, chosen by getAlbumType, starting at the position
 * passed in. lastPosition holds the start position until the first pages arrive. After that it
 * holds the previously selected page, and the header skip takes the swipe direction from it. The
 * pages come from the timeline's cloud photos stream: the first emission also moves the pager to
 * the start, and later ones only replace the pages.
 */
package com.evsatro.evsatro.ui.photos.preview

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline
import com.telkomsel.cloudmax.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The full-screen preview: the timeline's photos one a page from the tapped one, swiped between
 * (the month headers are skipped), a video played from its page, a fling up or down closes it.
 */
class PhotoPreviewFragment : BasePhotosFragment() {

    companion object {
        private const val EXTRA_POSITION = "extra_position"

        /** position: the tapped photo's position in the timeline. */
        fun newInstance(position: Int): PhotoPreviewFragment = PhotoPreviewFragment().apply {
            // The position is an index into the timeline's pages, headers included.
            arguments = Bundle().apply { putInt(EXTRA_POSITION, position) }
        }
    }

    /**
     * Chosen once, on first access: the personal timeline for PERSONAL, the family one otherwise.
     */
    private val timeline: PhotoTimeline by lazy(LazyThreadSafetyMode.NONE) {
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getTimeline() else PhotoManager.getFamilyTimeline()
    }
    private var disposable: Disposable? = null
    private var pager: ViewPager? = null
    private var lastPosition = 0

    override fun getLayoutRes(): Int = R.layout.fragment_photo_preview

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        lastPosition = requireArguments().getInt(EXTRA_POSITION)
        // The second callback pops this fragment; the third ignores its arguments.
        val adapter = FullScreenPhotoAdapter(null, { navigator.popFragment() }, { _, _, _ -> }, timeline)
        pager = view.findViewById<ViewPager>(R.id.preview_pager).also {
            it.adapter = adapter
            it.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // A month header has no page of its own: go on in the swipe's direction
                    val item = adapter.pages?.getOrNull(position)
                    // Example: going from 5 to 6, where 6 is a header, moves on to 7; going from 7
                    // back to 6 moves on to 5. The jump is skipped when it would leave 0 until
                    // count.
                    val step = if (position >= lastPosition) 1 else -1
                    lastPosition = position
                    if (item != null && item.isHeader && position + step in 0 until adapter.count) it.currentItem = position + step
                }
            })
        }
        disposable = timeline.getCloudPhotos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ pages ->
                val first = adapter.pages == null
                adapter.setPages(pages)
                if (first) pager?.setCurrentItem(lastPosition, false)
            }, {
                AppUtils.showToast(R.string.common__error__default)
                if (adapter.pages == null) navigator.popFragment()
            })
    }

    override fun onDestroyView() {
        disposable?.dispose()
        // Dropped so the fragment keeps no reference to a destroyed view.
        pager = null
        super.onDestroyView()
    }
}
