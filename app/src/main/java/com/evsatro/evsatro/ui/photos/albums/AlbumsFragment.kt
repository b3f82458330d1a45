package com.evsatro.evsatro.ui.photos.albums

import android.os.Bundle
import android.view.View
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.ViewPagerFragment
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.albums.AlbumRepository
import com.telkomsel.cloudmax.R

/** The albums tab of the photos pager: the cloud's albums, pulled to refresh. */
class AlbumsFragment : BasePhotosFragment() {

    companion object {
        /** albumId: the album to open once the list is there, or null. */
        fun newInstance(albumId: String?): AlbumsFragment = AlbumsFragment().apply {
            arguments = Bundle().apply { putString(ViewPagerFragment.EXTRA_ALBUM_ID, albumId) }
        }
    }

    private val albums: AlbumRepository by lazy(LazyThreadSafetyMode.NONE) {
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getAlbums() else PhotoManager.getFamilyAlbums()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_albums

    override fun initViews(view: View, savedInstanceState: Bundle?) {
    }

    override fun onRefresh() {
        PhotosHelper.reloadAlbums(albums) {
            view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
        }
    }
}
