/*
 * Shows the personal or family timeline, chosen by getAlbumType, in a grid whose column count
 * follows the pinch controller, with month headers spanning a full row. Each onResume subscribes
 * to the timeline's stream, and each emission replaces the whole list. onResume also starts a
 * non-forced reload, plus a device gallery reload for the personal timeline. Selection runs
 * through SelectionManager and is mirrored in selectedPhotoItems, which header taps also edit
 * month by month. The action mode reads that map to run one action, then finishes, which clears
 * the selection. closingActionMode keeps the tracker's exit from multiple choice and the action
 * mode's destruction from ending each other twice.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.PhotosViewModel
import com.evsatro.evsatro.ui.photos.albums.select.SelectAlbumFragment
import com.evsatro.evsatro.ui.photos.helper.LoadState
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.photos.helper.PinchZoomController
import com.evsatro.evsatro.ui.photos.helper.SelectLocalFolderContract
import com.evsatro.evsatro.ui.photos.preview.PhotoPreviewFragment
import com.evsatro.evsatro.ui.utils.SelectionManager
import com.evsatro.evsatro.ui.utils.SpinnerImageView
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline
import com.telkomsel.cloudmax.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The timeline tab of the photos pager: the cloud's and the device's photos by month under sticky
 * month headers, pinch to change the columns, fast scroll, pull to refresh. A tap opens the
 * full-screen preview; a long press starts the selection, whose action mode offers PhotosHelper's
 * actions.
 */
class TimelinePagedFragment : BasePhotosFragment() {

    companion object {
        /** Inset of a selected cell, in px. */
        @JvmStatic
        fun marginSize(): Int = App.getInstance().resources.getDimensionPixelSize(R.dimen.timeline_selected_margin)
    }

    /**
     * Chosen once, on first access: personal timeline for PERSONAL, family timeline otherwise.
     */
    private val timeline: PhotoTimeline by lazy(LazyThreadSafetyMode.NONE) {
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getTimeline() else PhotoManager.getFamilyTimeline()
    }
    /**
     * Lives with the fragment, so a recreated view shows the held photos at once when itemCount >
     * 0.
     */
    private val adapter: TimelineAdapter by lazy(LazyThreadSafetyMode.NONE) { TimelineAdapter() }
    private var disposable: Disposable? = null
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var spanChangeDetector: PinchZoomController
    private var selectionTracker: SelectionManager? = null
    /** The selected photos by id, in the order they were selected. */
    private val selectedPhotoItems = LinkedHashMap<Any, PhotoItem>()
    /** The photos the device folder being picked is for. */
    private var photosToSave: List<PhotoItem> = emptyList()
    /**
     * Registered as a field, at construction, because activity result launchers must be registered
     * before the fragment is created. The picked path and photosToSave go to downloadPhotos.
     */
    private val selectFolder = registerForActivityResult(SelectLocalFolderContract()) { path ->
        PhotosHelper.instance.downloadPhotos(activity, timeline, path, photosToSave)
    }
    /** Set while the action mode is being destroyed, so leaving the selection does not finish it again. */
    private var closingActionMode = false

    override fun getLayoutRes(): Int = R.layout.fragment_timeline

    override fun getActionModeMenuRes(): Int = R.menu.photos_selection

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<StickyRecyclerView>(R.id.recycler_view)
        // Pull to refresh starts only when the list can no longer scroll up, that is, at its top.
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnChildScrollUpCallback { _, _ -> list.canScrollVertically(-1) }
        if (adapter.itemCount > 0)
            updateState(LoadState.NOT_EMPTY)
        // Each pinch reports a new column count, which updateSpanCount applies.
        spanChangeDetector = PinchZoomController(context, list) { spanCount -> updateSpanCount(spanCount) }
        spanChangeDetector.setPersistSpans(true)
        spanChangeDetector.setPersistenceEnabled(true)
        // The grid starts with the controller's current count.
        layoutManager = GridLayoutManager(context, spanChangeDetector.spanCount)
        list.layoutManager = layoutManager
        // Sets up the span lookup for the starting count before the adapter is attached.
        updateSpanCount(layoutManager.spanCount)
        list.adapter = adapter
        // Month headers are drawn by a header decoration built on the adapter.
        list.addHeaderDecoration(TimelineHeaderDecoration(adapter))
        list.addItemDecoration(ItemOffsetDecoration())
        selectionTracker = SelectionManager(object : SelectionManager.SelectionListener {
            override fun onMultipleChoiceChanged(enabled: Boolean) {
                if (enabled) {
                    setActionMode(true)
                } else {
                    selectedPhotoItems.clear()
                    if (!closingActionMode) finishActionMode()
                }
            }

            override fun onSelectionChanged(selected: Boolean, view: View?, position: Int, item: Any?, id: Any?) {
                if (id != null) {
                    if (selected) selectedPhotoItems[id] = item as PhotoItem else selectedPhotoItems.remove(id)
                }
                updateSelectionTitle(selectedPhotoItems.size)
            }

            override fun onSelectionClick(view: View?, position: Int, item: Any?, id: Any?) {
                // The adapter position is passed as is, headers included; the preview skips header
                // pages itself.
                openFragment(PhotoPreviewFragment.newInstance(position), true, null)
            }
        }, adapter, true, true, true)
        adapter.setSelectionHelper(selectionTracker)
        // A month header's tap, while selecting, selects the whole month, or clears it when it is all selected
        adapter.setOnItemClickListener { header -> onHeaderClick(header) }
    }

    private fun onHeaderClick(header: PhotoItem?) {
        // Header taps matter only while multiple choice is on and the header is non-null.
        val tracker = selectionTracker ?: return
        if (header == null || !tracker.isMultipleChoice) return
        // Only the first emission of that month's items is used.
        timeline.getHeaderItems(header).firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                val allSelected = items.all { selectedPhotoItems.containsKey(it.id) }
                items.forEach { if (allSelected) selectedPhotoItems.remove(it.id) else selectedPhotoItems[it.id] = it }
                tracker.updateSelection(!allSelected, items.map { it.id })
                updateSelectionTitle(selectedPhotoItems.size)
            }, {})
    }

    override fun onResume() {
        super.onResume()
        // Subscribing first means the list is already observing when the reloads below run.
        subscribeTimeline()
        // The shown timeline catches up with the cloud and, for the personal one, with the device's gallery
        PhotosHelper.reloadTimeline(timeline, false) {}
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotosHelper.reloadLocalGallery()
    }

    override fun onRefresh() {
        // A pull to refresh asks for a forced reload (true), while onResume asks for a non-forced
        // one (false).
        PhotosHelper.reloadTimeline(timeline, true) {
            // The sync ends on an io thread; the spinner stops on the main one
            AndroidSchedulers.mainThread().scheduleDirect { view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false }
        }
    }

    private fun subscribeTimeline() {
        disposable?.dispose()
        // An error also ends on the empty panel, because ERROR shares it in updateState.
        disposable = timeline.getCloudPhotos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                adapter.submitList(it)
                updateState(if (it.size > 0) LoadState.NOT_EMPTY else LoadState.EMPTY)
            }, {
                updateState(LoadState.ERROR)
            })
    }

    private fun updateState(state: LoadState) {
        // The indicator shows only for LOADING, and ERROR shares the empty panel with EMPTY.
        view?.findViewById<SpinnerImageView>(R.id.update_indicator)?.setVisible(state == LoadState.LOADING)
        view?.findViewById<View>(R.id.timeline_content)?.setVisible(state == LoadState.NOT_EMPTY)
        view?.findViewById<View>(R.id.timeline_empty)?.setVisible(state == LoadState.EMPTY || state == LoadState.ERROR)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The column setup is recomputed for the new configuration, keeping the controller's
        // count.
        updateSpanCount(spanChangeDetector.spanCount)
    }

    private fun updateSpanCount(spanCount: Int) {
        // The adapter gets the column width for the new count before the rebind below.
        adapter.setSelectedPosition(PhotosHelper.instance.getColumnWidth(spanCount))
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Header items (view type 1) take the full row and photos take one cell. Example: with
            // 4 columns, a month of 6 photos fills its header row, one full row and two cells.
            override fun getSpanSize(position: Int): Int = if (adapter.getItemViewType(position) == 1) spanCount else 1
        }
        layoutManager.spanCount = spanCount
        // Span sizes depend on the count, so the cached span indexes are dropped, and every item
        // is rebound at the new size.
        layoutManager.spanSizeLookup.invalidateSpanIndexCache()
        adapter.notifyDataSetChanged()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val personal = getAlbumType() == PhotosHelper.OwnerType.PERSONAL
        menu.findItem(R.id.photos_action_delete).isVisible = true
        menu.findItem(R.id.photos_action_share).isVisible = true
        menu.findItem(R.id.photos_action_save).isVisible = true
        // Copying to the family is offered only in the personal timeline when a family id exists;
        // copying to personal is offered only outside the personal timeline.
        menu.findItem(R.id.photos_action_copy_family).isVisible = personal && PhotosHelper.hasFamilyId()
        menu.findItem(R.id.photos_action_copy_personal).isVisible = !personal
        menu.findItem(R.id.photos_action_add_album).isVisible = true
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val photos = selectedPhotoItems.values.toList()
        // With an empty selection the click is left unhandled.
        if (photos.isEmpty()) return false
        when (item.itemId) {
            R.id.photos_action_delete -> deletePhotos(photos)
            R.id.photos_action_share -> sharePhotos(photos)
            R.id.photos_action_save -> {
                // Kept in a field, because the folder arrives later in the launcher's callback.
                photosToSave = photos
                selectFolder.launch(Unit)
            }
            R.id.photos_action_copy_family -> PhotosHelper.instance.copyPhotosToFamily(requireContext(), photos)
            R.id.photos_action_copy_personal -> PhotosHelper.instance.copyPhotos(requireContext(), photos, false) {}
            R.id.photos_action_add_album -> {
                // The photos are handed over through the root's view model, and the album picker
                // receives only their count.
                ViewModelProvider(photosRootFragment).get(PhotosViewModel::class.java).setPhotos(photos)
                openFragment(SelectAlbumFragment.Companion.newInstance(photos.size), true, "SelectAlbumFragment")
            }
            else -> return false
        }
        // Each handled action ends the selection, and ending it clears selectedPhotoItems.
        finishActionMode()
        return true
    }

    /** Shares the photos' links, one a line. */
    private fun sharePhotos(photos: List<PhotoItem>) {
        // concatMapSingle fetches the links one at a time, in selection order. A single failure
        // fails the whole share and shows the toast.
        Observable.fromIterable(photos).concatMapSingle { timeline.getStreamLink(it) }.map { it.url }.toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                PhotosHelper.instance.shareLink(activity as AppCompatActivity, links.joinToString("\n"), null) {}
            }, {
                AppUtils.showToast(R.string.common__error__checkConnection__tryAgain)
            })
    }

    private fun deletePhotos(photos: List<PhotoItem>) {
        showLoadingDialog(R.string.common__progress__deleting)
        // The grid is not changed here; removals show up through the timeline's stream.
        timeline.getCache().deletePhotos(photos)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dismissLoadingDialog() }, {
                dismissLoadingDialog()
                AppUtils.showToast(R.string.common__error__default)
            })
    }

    override fun onActionModeDestroyed() {
        // The flag lets onMultipleChoiceChanged(false) skip finishActionMode while the mode is
        // already ending.
        closingActionMode = true
        selectionTracker?.takeIf { it.isMultipleChoice }?.setMultipleChoice(false)
        closingActionMode = false
    }

    override fun onDestroyView() {
        // Disposed with the view; the next onResume subscribes again.
        disposable?.dispose()
        super.onDestroyView()
    }
}
