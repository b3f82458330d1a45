/*
 * Shows one album's photos in a three-column grid from the repository's getAlbumPhotos stream and
 * edits that album: it adds photos handed over through PhotosViewModel, removes the selected
 * photos, and deletes the album. The album id and title come from the arguments built by
 * newInstance. Every Rx call goes into one CompositeDisposable, which is cleared in onDestroyView,
 * so no result is delivered after the view is gone. After an add or a removal the grid is not
 * touched directly: it changes only through the photos stream.
 */
package com.evsatro.evsatro.ui.photos.albums.content

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.PhotosViewModel
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.photos.timeline.ItemOffsetDecoration
import com.evsatro.evsatro.ui.utils.SelectionManager
import com.evsatro.evsatro.ui.utils.ViewItem
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.albums.AlbumRepository
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsel.cloudmax.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

/**
 * One album's photos. Opened from the album selection with addSelected, it first adds the photos
 * handed over in PhotosViewModel. A long press selects photos to remove from the album; the menu
 * deletes the album.
 */
class AlbumContentFragment : BasePhotosFragment() {

    companion object {
        private const val EXTRA_ALBUM_ID = "extra_album_id"
        private const val EXTRA_ALBUM_TITLE = "extra_album_title"
        private const val EXTRA_ADD_SELECTED = "extra_add_selected"
        /**
         * Three columns; thumbnails are sized to one of them.
         */
        private const val SPAN_COUNT = 3

        /**
         * The album's description is stored as the title that getActionBarState shows in the
         * action bar.
         */
        fun newInstance(album: AlbumItem, addSelected: Boolean): AlbumContentFragment = AlbumContentFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_ALBUM_ID, album.id)
                putString(EXTRA_ALBUM_TITLE, album.description)
                putBoolean(EXTRA_ADD_SELECTED, addSelected)
            }
        }
    }

    /**
     * Chosen once, on first access: personal albums for PERSONAL, family albums otherwise.
     */
    private val albums: AlbumRepository by lazy(LazyThreadSafetyMode.NONE) {
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getAlbums() else PhotoManager.getFamilyAlbums()
    }
    /**
     * The id must be in the arguments. A missing id throws on first use, through both
     * requireArguments and !!.
     */
    private val albumId: String by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getString(EXTRA_ALBUM_ID)!! }
    /**
     * Scoped to photosRootFragment, so photos set by another screen under the same root are read
     * here.
     */
    private val photosViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(photosRootFragment).get(PhotosViewModel::class.java)
    }
    private val adapter = AlbumContentAdapter()
    private val disposables = CompositeDisposable()
    private var selectionTracker: SelectionManager? = null
    /**
     * The selected photos by id, in the order they were selected. The removal action takes its
     * list from here.
     */
    private val selectedPhotoItems = LinkedHashMap<Any, PhotoItem>()
    /**
     * True while the action mode is being destroyed, so leaving multiple choice then does not
     * finish the mode a second time.
     */
    private var closingActionMode = false

    override fun getLayoutRes(): Int = R.layout.fragment_album_content

    override fun getActionModeMenuRes(): Int = R.menu.album_content_selection

    override fun getActionBarState(): ViewItem = ViewItem(requireArguments().getString(EXTRA_ALBUM_TITLE), false)

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = GridLayoutManager(context, SPAN_COUNT)
            it.addItemDecoration(ItemOffsetDecoration())
            it.adapter = adapter
        }
        adapter.setThumbSize(PhotosHelper.instance.getColumnWidth(SPAN_COUNT))
        selectionTracker = SelectionManager(object : SelectionManager.SelectionListener {
            // Entering multiple choice opens the action mode. Leaving it clears the selection and
            // closes the mode, unless the mode is already being closed.
            override fun onMultipleChoiceChanged(enabled: Boolean) {
                if (enabled) {
                    setActionMode(true)
                } else {
                    selectedPhotoItems.clear()
                    if (!closingActionMode) finishActionMode()
                }
            }

            override fun onSelectionChanged(selected: Boolean, view: View?, position: Int, item: Any?, id: Any?) {
                // Entries without an id are not tracked, but the title is still refreshed with the
                // count.
                if (id != null) {
                    if (selected) selectedPhotoItems[id] = item as PhotoItem else selectedPhotoItems.remove(id)
                }
                updateSelectionTitle(selectedPhotoItems.size)
            }

            // Plain taps do nothing on this screen.
            override fun onSelectionClick(view: View?, position: Int, item: Any?, id: Any?) = Unit
        }, adapter, true, true, true)
        adapter.setSelectionListener(selectionTracker)
        // Each emission replaces the grid's list. An error shows the connection toast.
        disposables += albums.getAlbumPhotos(albumId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.submitList(it) }, { onError() })
        // The album is requested with the flag set, and both its result and its errors are ignored
        // here.
        disposables += albums.getAlbum(albumId, true).subscribeOn(Schedulers.io()).subscribe({}, {})
        if (requireArguments().getBoolean(EXTRA_ADD_SELECTED)) {
            // The flag is cleared in the arguments before observing, so a view recreated from the
            // same arguments does not add the photos again.
            requireArguments().putBoolean(EXTRA_ADD_SELECTED, false)
            // The observer is tied to photosRootFragment's lifecycle, not to this fragment's.
            photosViewModel.observePhotos(photosRootFragment, Observer { photos -> addPhotos(photos) })
        }
    }

    private fun addPhotos(photos: List<PhotoItem>) {
        photosViewModel.attachLifecycle(photosRootFragment)
        showLoadingDialog(R.string.common__progress__pleaseWait)
        // The progress dialog is closed on either outcome, by onAlbumChanged on success or by
        // onError on failure.
        disposables += albums.getDataSourceFactory().addPhotos(albumId, photos).getSingle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAlbumChanged() }, { onError() })
    }

    /** After an add or a removal the album's photos are fetched again. */
    private fun onAlbumChanged() {
        dismissLoadingDialog()
        disposables += albums.getAlbum(albumId, true).subscribeOn(Schedulers.io()).subscribe({}, {})
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // While selecting, the remove item is shown in the action menu.
        menu.findItem(R.id.album_action_remove_photos).isVisible = true
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // Other items, or an empty selection, return false, leaving the click unhandled.
        if (item.itemId != R.id.album_action_remove_photos || selectedPhotoItems.isEmpty()) return false
        // Copied before finishActionMode, because leaving multiple choice clears
        // selectedPhotoItems.
        val photos = selectedPhotoItems.values.toList()
        finishActionMode()
        showLoadingDialog(R.string.common__progress__deleting)
        disposables += albums.getDataSourceFactory().removePhotos(albumId, photos).getSingle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAlbumChanged() }, { onError() })
        return true
    }

    override fun onActionModeDestroyed() {
        // The flag lets onMultipleChoiceChanged(false) skip finishActionMode while the mode is
        // already ending. takeIf leaves an already-off selection alone.
        closingActionMode = true
        selectionTracker?.takeIf { it.isMultipleChoice }?.setMultipleChoice(false)
        closingActionMode = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.album_content, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.album_action_delete) return super.onOptionsItemSelected(item)
        showLoadingDialog(R.string.common__progress__deleting)
        // On success the dialog closes and this fragment is popped, leaving the deleted album's
        // screen.
        disposables += albums.getDataSourceFactory().deleteAlbums(listOf(albumId)).getCompletable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissLoadingDialog()
                navigator.popFragment()
            }, { onError() })
        return true
    }

    /**
     * Shared by every failed request: it closes any progress dialog and shows the connection
     * toast.
     */
    private fun onError() {
        dismissLoadingDialog()
        AppUtils.showToast(R.string.common__error__checkConnection__tryAgain)
    }

    override fun onDestroyView() {
        // clear() rather than dispose() keeps the container usable if the view is created again on
        // the same instance.
        disposables.clear()
        super.onDestroyView()
    }
}
