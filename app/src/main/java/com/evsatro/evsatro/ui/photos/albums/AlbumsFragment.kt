/*
 * Picks the personal or family album repository by getAlbumType and keeps the grid in step with
 * that repository's album pages. Each onResume subscribes to the pages and starts a reload.
 * onPause disposes the subscription, so updates arrive only while resumed. The reload's outcome is
 * kept in lastRefreshResult, so an empty list can show as empty, failed or still loading,
 * whichever of the page emission and the reload callback arrives first. An album id from the
 * arguments is opened once, on the first emission that lists it.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.ViewPagerFragment
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.evsatro.evsatro.ui.photos.helper.LoadState
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.utils.SelectionManager
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.albums.AlbumRepository
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.telkomsel.cloudmax.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The albums tab of the photos pager: the cloud's albums two a row, pulled to refresh; a tap opens
 * the album, the create buttons open the new album screen.
 */
class AlbumsFragment : BasePhotosFragment() {

    companion object {
        /**
         * Number of grid columns. The thumbnail width is also taken from it, so a cover fills one
         * of the two columns.
         */
        private const val SPAN_COUNT = 2

        /** albumId: the album to open once the list holds it, or null. */
        fun newInstance(albumId: String?): AlbumsFragment = AlbumsFragment().apply {
            // The id is stored even when null. subscribeAlbums reads it back on every emission
            // until a listed album matches it.
            arguments = Bundle().apply { putString(ViewPagerFragment.EXTRA_ALBUM_ID, albumId) }
        }
    }

    /**
     * Chosen once, on first access: the personal albums for PERSONAL, the family albums for any
     * other type.
     */
    private val albums: AlbumRepository by lazy(LazyThreadSafetyMode.NONE) {
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getAlbums() else PhotoManager.getFamilyAlbums()
    }
    /**
     * Created with the fragment, not the view, so a recreated view gets back the albums already
     * held. initViews then shows the content at once when itemCount > 0.
     */
    private val adapter = AlbumsAdapter()
    /**
     * The album pages subscription. onResume replaces it and onPause disposes it.
     */
    private var disposable: Disposable? = null
    /**
     * Outcome of the latest reload: null before any has finished, true on success, false on
     * failure. It is consulted only when the list is empty.
     */
    private var lastRefreshResult: Boolean? = null

    override fun getLayoutRes(): Int = R.layout.fragment_albums_select

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = GridLayoutManager(context, SPAN_COUNT)
        list.addItemDecoration(GridSpacingItemDecoration())
        adapter.setThumbWidth(PhotosHelper.instance.getColumnWidth(SPAN_COUNT))
        // The manager is used only to turn taps into openAlbum calls. Selection is switched off
        // below, and the selection callbacks do nothing.
        val clicks = SelectionManager(object : SelectionManager.SelectionListener {
            override fun onMultipleChoiceChanged(enabled: Boolean) = Unit
            override fun onSelectionChanged(selected: Boolean, view: View?, position: Int, item: Any?, id: Any?) = Unit
            // The item is cast to AlbumItem, so the adapter must hand albums as items.
            override fun onSelectionClick(view: View?, position: Int, item: Any?, id: Any?) = openAlbum(item as AlbumItem)
        }, adapter, false, true, true)
        clicks.setSelectable(false)
        adapter.setSelectionListener(clicks)
        list.adapter = adapter
        view.findViewById<View>(R.id.top_create_album_btn).setOnClickListener { openCreateAlbum() }
        view.findViewById<View>(R.id.buttonCreateAlbum).setOnClickListener { openCreateAlbum() }
        if (adapter.itemCount > 0) updateState(LoadState.NOT_EMPTY)
    }

    /**
     * The subscription is made before the reload starts, so an emission and the reload callback
     * can each settle the state, in either order.
     */
    override fun onResume() {
        super.onResume()
        subscribeAlbums()
        onRefresh()
    }

    /**
     * Runs on resume and on pull to refresh. The spinner stops whatever the outcome. The state
     * changes only while the list is empty, so a shown list stays visible after a failed reload.
     * Example: with 0 albums, false gives ERROR; with 3 albums the state stays NOT_EMPTY.
     */
    override fun onRefresh() {
        PhotosHelper.reloadAlbums(albums) { result ->
            // The result comes on the refresh's thread
            AndroidSchedulers.mainThread().scheduleDirect {
                lastRefreshResult = result
                // view is null if the view was destroyed before the result came, and then nothing
                // is touched.
                view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
                if (adapter.itemCount == 0) updateState(if (result) LoadState.EMPTY else LoadState.ERROR)
            }
        }
    }

    private fun subscribeAlbums() {
        // Any earlier subscription is disposed first, so only one stream feeds the adapter.
        disposable?.dispose()
        // Errors from the pages stream are ignored. When the list is empty, only the reload
        // callback can then change the state.
        disposable = albums.getAlbumPages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                adapter.submitList(list)
                // Example: with no albums and no finished reload the state is LOADING. A later
                // result of true gives EMPTY, and false gives ERROR.
                updateState(when {
                    list.size > 0 -> LoadState.NOT_EMPTY
                    lastRefreshResult == true -> LoadState.EMPTY
                    lastRefreshResult == false -> LoadState.ERROR
                    else -> LoadState.LOADING
                })
                // An album asked for by the arguments (from the logbook) opens once it is listed
                val albumId = arguments?.getString(ViewPagerFragment.EXTRA_ALBUM_ID)
                // The argument is removed before opening, so later emissions, or a resume after
                // returning from the album, do not open it again.
                list.firstOrNull { it?.id == albumId }?.let {
                    arguments?.remove(ViewPagerFragment.EXTRA_ALBUM_ID)
                    openAlbum(it)
                }
            }, {})
    }

    /**
     * Does nothing without a view. Each panel is shown only for its own state, and the top create
     * button only alongside the content.
     */
    private fun updateState(state: LoadState) {
        val view = view ?: return
        view.findViewById<View>(R.id.albums_update_indicator).setVisible(state == LoadState.LOADING)
        view.findViewById<View>(R.id.albums_content).setVisible(state == LoadState.NOT_EMPTY)
        view.findViewById<View>(R.id.top_create_album_btn).setVisible(state == LoadState.NOT_EMPTY)
        view.findViewById<View>(R.id.albums_empty).setVisible(state == LoadState.EMPTY)
        view.findViewById<View>(R.id.error_message).setVisible(state == LoadState.ERROR)
    }

    private fun openAlbum(album: AlbumItem) {
        // Pushed onto the back stack with addSelected false, so opening an album from here adds no
        // photos.
        openFragment(AlbumContentFragment.newInstance(album, false), true, "AlbumContentFragment")
    }

    private fun openCreateAlbum() {
        openFragment(CreateAlbumFragment.newInstance(false), true, "CreateAlbumFragment")
    }

    override fun onPause() {
        // Disposed before the parent's onPause; onResume subscribes again.
        disposable?.dispose()
        super.onPause()
    }
}
