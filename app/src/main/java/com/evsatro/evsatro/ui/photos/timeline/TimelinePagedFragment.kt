package com.evsatro.evsatro.ui.photos.timeline

import android.os.Bundle
import android.view.View
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline
import com.telkomsel.cloudmax.R

/** The timeline tab of the photos pager: the cloud's photos by month, pulled to refresh. */
class TimelinePagedFragment : BasePhotosFragment() {

    companion object {
        /** Inset of a selected cell, in px. */
        @JvmStatic
        fun marginSize(): Int = App.getInstance().resources.getDimensionPixelSize(R.dimen.timeline_selected_margin)
    }

    private val timeline: PhotoTimeline by lazy(LazyThreadSafetyMode.NONE) {
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getTimeline() else PhotoManager.getFamilyTimeline()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_timeline

    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    override fun onRefresh() {
        PhotosHelper.reloadTimeline(timeline, true) {
            view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
        }
    }
}
