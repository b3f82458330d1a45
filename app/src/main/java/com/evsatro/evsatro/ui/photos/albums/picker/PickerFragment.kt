/*
 * Shows the personal or family timeline's local photos in a pinch-zoomable grid and lets the user
 * pick several of them for the shared PhotosViewModel. initViews sets up the grid, the span
 * controller, the selection manager and the header-tap handler. onResume then subscribes to the
 * timeline, and each emitted list replaces the adapter contents and sets the loading, empty or
 * content state. Picked items are kept in selectedPhotoItems, keyed by id, which both single-item
 * selection callbacks and whole-section header taps update; the title shows its size. Confirming
 * pops the fragment and sends the picked photos to the view model.
 */
package com.evsatro.evsatro.ui.photos.albums.picker

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.logging.Logger
import com.telkomsel.cloudmax.R.id as ViewIds
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.PhotosViewModel
import com.evsatro.evsatro.ui.photos.helper.LoadState
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.photos.helper.PinchZoomController
import com.evsatro.evsatro.ui.photos.timeline.ItemOffsetDecoration
import com.evsatro.evsatro.ui.photos.timeline.StickyRecyclerView
import com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter
import com.evsatro.evsatro.ui.photos.timeline.TimelineHeaderDecoration
import com.evsatro.evsatro.ui.utils.SelectionManager
import com.evsatro.evsatro.ui.utils.SpinnerImageView
import com.evsatro.evsatro.ui.utils.ViewItem
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.PhotoTimeline
import com.telkomsel.cloudmax.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PickerFragment : BasePhotosFragment() {

    companion object

    /**
     * Chosen once, on first access: PERSONAL gives the personal timeline and every other owner
     * type gives the family one. NONE skips locking, and the shown code reads it only from the
     * main thread.
     */
    private val timeline: PhotoTimeline by lazy(LazyThreadSafetyMode.NONE) {
        if (getAlbumType() == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getTimeline() else PhotoManager.getFamilyTimeline()
    }
    /**
     * Holding the adapter on the fragment keeps its list across view recreation.
     */
    private val adapter: TimelineAdapter by lazy { TimelineAdapter() }
    /**
     * The current timeline subscription; subscribeTimeline replaces it and onDestroyView disposes
     * it.
     */
    private var disposable: Disposable? = null

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var spanChangeDetector: PinchZoomController
    /**
     * Starts at LOADING, so an error that arrives before any list falls back to EMPTY.
     */
    private var state: LoadState = LoadState.LOADING

    private lateinit var viewModel: PhotosViewModel
    private var selectionTracker: SelectionManager? = null
    private var sectionClickListener: ((PhotoItem?) -> Unit)? = null
    private var stubView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the navigator, which must be a Fragment or the cast throws, so the screen that
        // receives the picked photos shares this instance.
        viewModel = ViewModelProvider(navigator as Fragment).get(PhotosViewModel::class.java)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_timeline

    /**
     * Keyed by the selection id or item.id, so selecting an item twice overwrites its entry and
     * the size counts distinct items.
     */
    private val selectedPhotoItems: HashMap<Any, PhotoItem> by lazy(LazyThreadSafetyMode.NONE) { HashMap() }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Stops the list from splitting one multi-finger gesture across several item views.
        requireView().findViewById<StickyRecyclerView>(ViewIds.recycler_view).setMotionEventSplittingEnabled(false)
        // The adapter can still hold a list from before the view was recreated; if so, content
        // shows at once instead of the spinner.
        if (adapter.itemCount > 0)
            updateState(LoadState.NOT_EMPTY, view)

        // The callback can reconfigure layoutManager, which is assigned only below, so nothing may
        // trigger it before that assignment.
        spanChangeDetector = PinchZoomController(context, requireView().findViewById(ViewIds.recycler_view)) { spanCount -> updateSpanCount(spanCount) }
        spanChangeDetector.setPersistenceEnabled(true)

        layoutManager = GridLayoutManager(context, spanChangeDetector.spanCount)
        requireView().findViewById<StickyRecyclerView>(ViewIds.recycler_view).let {
            it.layoutManager = layoutManager
            // Installs the full-width header lookup for the starting span count.
            updateSpanCount(layoutManager.spanCount)
            it.setHasFixedSize(true)
            it.adapter = adapter
            it.addHeaderDecoration(TimelineHeaderDecoration(adapter))
            it.addItemDecoration(ItemOffsetDecoration())
        }
        selectionTracker = SelectionManager(
            object : SelectionManager.SelectionListener {
                override fun onSelectionChanged(selected: Boolean, v: View?, position: Int, item: Any?, id: Any?) {
                    // Callbacks with a negative position or a null id leave the map and the title
                    // unchanged.
                    if (position >= 0) {
                        id?.also {
                            if (selected) {
                                selectedPhotoItems[it] = (item as PhotoItem)
                            } else {
                                selectedPhotoItems.remove(it)
                            }
                            updateSelectionTitle(selectedPhotoItems.size)
                        }
                    }
                }
                override fun onSelectionClick(v: View?, position: Int, item: Any?, id: Any?) = Unit
                override fun onMultipleChoiceChanged(multipleChoice: Boolean) = Unit
            },
            adapter,
            true,
            true,
            false
        )

        adapter.setSelectionHelper(selectionTracker)

        // Tapping a section header selects the whole section, or deselects it if all its items are already selected
        sectionClickListener = { headerItem: PhotoItem? ->
            if (selectionTracker!!.isMultipleChoice && headerItem != null) {
                // The section's items are read once on an io thread and handled on the main
                // thread. Errors are swallowed, and this subscription is not tracked by
                // disposable.
                val nodeId: PhotoItem = headerItem
                timeline.getHeaderItems(nodeId).firstOrError().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ sectionPhotoItems ->
                val allSelected: Boolean = sectionPhotoItems.all {
                    selectedPhotoItems.containsKey(it.id)
                }

                sectionPhotoItems.forEach {
                    if (!allSelected)
                        selectedPhotoItems[it.id] = it
                    else
                        selectedPhotoItems.remove(it.id)
                }
                // The map is already updated at this point, so the title count set in
                // applySelection matches the new selection.
                applySelection(!allSelected, sectionPhotoItems.map { item -> item.id })
                }, {})
            }
        }

        adapter.setOnItemClickListener(sectionClickListener)
    }

    override fun getActionBarState(): ViewItem {
        return createPickerConfig().apply {
            showBackButton = true
            // Must run before anchorView is read, because it fills stubView on first use.
            createStubView()
            anchorView = stubView
        }
    }

    private fun createStubView() {
        // The bar view is inflated only once and needs an attached context; it resets the title to
        // 0 and wires the confirm button.
        if (stubView == null && context != null) {
            val inflater = LayoutInflater.from(requireContext())
            stubView = inflater?.inflate(getActionBarButtonLayout(), null)
            val btn = stubView?.findViewById<View>(R.id.btn_confirm)
            titleView = stubView?.findViewById<TextView>(R.id.title)
            updateSelectionTitle(0)
            btn?.setOnClickListener { onSelectionConfirmed() }
        }
    }

    private fun onSelectionConfirmed() {
        navigator.popFragment()
        // An empty selection becomes null and takes the attachLifecycle branch instead of
        // setPhotos.
        val list: List<PhotoItem>? = selectedPhotoItems.values.toList().let { if (it.isEmpty()) null else it }
        list?.let {
            viewModel.setPhotos(it)
        } ?: run {
            viewModel.attachLifecycle(photosRootFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        // Pull-to-refresh is turned off while picking.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout)?.isEnabled = false
        // The subscription is renewed on each resume, and subscribeTimeline disposes the old one
        // first.
        subscribeTimeline()
        selectionTracker?.setMultipleChoice(true)
    }

    private fun applySelection(selected: Boolean, items: List<Any>) {
        selectionTracker?.updateSelection(selected, items)
        updateSelectionTitle(selectedPhotoItems.size)
    }

    private fun subscribeTimeline() {
        // Disposing first keeps two streams from writing to the adapter at once.
        disposable?.dispose()
        disposable = timeline
            .getLocalPhotos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.getInstance().d("PickerFragment", "Photo list received: ${it.size}")
                // Each emission replaces the whole list; a size above 0 shows content and 0 shows
                // the empty panel.
                adapter.submitList(it)
                if (it.size > 0) {
                    updateState(LoadState.NOT_EMPTY)
                } else {
                    updateState(LoadState.EMPTY)
                }
                activity?.invalidateOptionsMenu()
            }, {
                // Errors hide the spinner. An error before any list falls back to the empty state;
                // otherwise the load state and the list stay as they were.
                if (state == LoadState.LOADING) updateState(LoadState.EMPTY)
                view?.findViewById<SpinnerImageView>(ViewIds.update_indicator)?.setVisible(false)
            }, {
                // On completion only the spinner is hidden; the load state stays as it is.
                view?.findViewById<SpinnerImageView>(ViewIds.update_indicator)?.setVisible(false)
            })
    }

    /**
     * Uses the given view when one is passed, otherwise the fragment's current view. With no view,
     * only the state is recorded. For each state exactly one of the spinner, content and empty
     * panels is visible.
     */
    private fun updateState(state: LoadState, view: View? = null) {
        this.state = state
        if (view != null) {
            view.findViewById<SpinnerImageView>(ViewIds.update_indicator)?.setVisible(state == LoadState.LOADING)
            view.findViewById<View>(ViewIds.timeline_content)?.setVisible(state == LoadState.NOT_EMPTY)
            view.findViewById<View>(ViewIds.timeline_empty)?.setVisible(state == LoadState.EMPTY)
        } else {
            this.view?.findViewById<SpinnerImageView>(ViewIds.update_indicator)?.setVisible(state == LoadState.LOADING)
            this.view?.findViewById<View>(ViewIds.timeline_content)?.setVisible(state == LoadState.NOT_EMPTY)
            this.view?.findViewById<View>(ViewIds.timeline_empty)?.setVisible(state == LoadState.EMPTY)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the controller's current span count so the lookup and grid match after the
        // configuration change.
        updateSpanCount(spanChangeDetector.spanCount)
    }

    private fun updateSpanCount(spanCount: Int) {
        // Passes the column width that PhotosHelper computes for this span count.
        adapter.setSelectedPosition(PhotosHelper.instance.getColumnWidth(spanCount))
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Example: at 4 spans, a header (view type 1) takes all 4 columns and each photo takes
            // 1.
            override fun getSpanSize(position: Int): Int {
                // View type 1 spans the full row
                return if (adapter.getItemViewType(position) == 1) spanCount else 1
            }
        }
        layoutManager.spanCount = spanCount
        // Clears span indices cached under the previous lookup or count, so the grid lays out with
        // the new values.
        layoutManager.spanSizeLookup.invalidateSpanIndexCache()
    }

    override fun onDestroyView() {
        // Stops timeline callbacks from touching the destroyed view; the adapter and its list stay
        // on the fragment.
        disposable?.dispose()
        super.onDestroyView()
    }
}
