/*
 * Lets the user name a new album, collect photos into a grid and then create the album through the
 * album data source. Photos come from a picker screen. Opening the picker registers
 * selectedPhotosObserver on the shared PhotosViewModel, and each list it emits is merged into the
 * adapter without duplicates and sorted newest first. The empty-state button, the bottom-bar add
 * button and the count and date summary are then refreshed. Confirming in the bottom bar first
 * creates the album; if the grid holds photos, they are added by the returned album id before the
 * screen closes.
 */
package com.evsatro.evsatro.ui.photos.albums.create

import android.animation.ValueAnimator
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.AdjustAnalytics
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.photos.BasePhotosFragment
import com.evsatro.evsatro.ui.photos.PhotosViewModel
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.helper.DateRangeFormatter
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.photos.helper.PinchZoomController
import com.evsatro.evsatro.ui.photos.timeline.ItemOffsetDecoration
import com.evsatro.evsatro.ui.utils.ViewItem
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.logging.Logger2
import com.telkomsel.cloudmax.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class CreateAlbumFragment : BasePhotosFragment() {

    /**
     * Chosen once, on first use, from albumType: personal albums for PERSONAL and family albums
     * otherwise. Later changes to albumType are not seen.
     */
    private val albumsManager by lazy(LazyThreadSafetyMode.NONE) { if (albumType == PhotosHelper.OwnerType.PERSONAL) PhotoManager.getAlbums() else PhotoManager.getFamilyAlbums() }
    /**
     * Scoped to photosRootFragment rather than this fragment, so the picker and this screen share
     * one instance and its selected photos.
     */
    private val photosViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(photosRootFragment as ViewModelStoreOwner).get(PhotosViewModel::class.java)
    }

    /**
     * Null emissions are ignored. Because addPhotos skips photos already present, the same list
     * emitted again adds nothing.
     */
    private val selectedPhotosObserver by lazy(LazyThreadSafetyMode.NONE) {
        Observer<List<PhotoItem>?> { photos ->
            photos?.let {
                addPhotos(it)
            }
        }
    }
    private lateinit var spanChangeDetector: PinchZoomController
    private lateinit var layoutManager: GridLayoutManager

    /**
     * Read from the arguments in onCreate and reset in onActivityCreated, so the early observer
     * registration happens only once per instance.
     */
    private var addPhotosOnStart = false
    private val selectedItems: List<PhotoItem> = ArrayList()
    /**
     * The adapter's items list holds the album content: the grid, the counter, the date range and
     * the photos sent on creation all read it. Delete taps come back to onDeleteItem.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) {
        DeletePhotoAdapter(::onDeleteItem)
    }

    /**
     * Cleared before each creation request and in onStop, which disposes any pending create or
     * add-photos call.
     */
    private val disposables by lazy(LazyThreadSafetyMode.NONE) { CompositeDisposable() }

    /**
     * Inflated once in inflateBottomBar and handed to the toolbar config as its anchor.
     * addPhotosButton lives inside it.
     */
    private var bottomBarView: View? = null
    /**
     * These getters look the view up on each access through requireView, so they throw when there
     * is no view. The nullable getters below use view and yield null instead.
     */
    private val add_photos_btn: View get() = requireView().findViewById(R.id.add_photos_btn)
    private val recycler_view: RecyclerView get() = requireView().findViewById(R.id.recycler_view)
    private val album_name_text_edit: EditText get() = requireView().findViewById(R.id.album_name_text_edit)
    private val clear_edit_text: View get() = requireView().findViewById(R.id.clear_edit_text)
    private val animated_bottom_line: View? get() = view?.findViewById(R.id.animated_bottom_line)
    private val album_info: View? get() = view?.findViewById(R.id.album_info)
    private val album_photos_counter: TextView? get() = view?.findViewById(R.id.album_photos_counter)
    private val album_dates: TextView? get() = view?.findViewById(R.id.album_dates)
    private var addPhotosButton: View? = null

    companion object FACTORY {
        /**
         * The flag is stored under "add_photos_on_start" and read back in onCreate. A missing
         * argument counts as false.
         */
        fun newInstance(addPhotosOnStart: Boolean): CreateAlbumFragment {
            val fragment = CreateAlbumFragment()
            val args = Bundle()
            args.putBoolean("add_photos_on_start", addPhotosOnStart)
            fragment.arguments = args

            return fragment;
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPhotosOnStart = arguments?.getBoolean("add_photos_on_start") ?: false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registering at start lets photos already selected in the shared view model flow into
        // addPhotos without the user opening the picker.
        if (addPhotosOnStart) {
            photosViewModel.observePhotos(photosRootFragment, selectedPhotosObserver)
        }
        addPhotosOnStart = false
    }

    override fun getLayoutRes(): Int = R.layout.fragment_album_create

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        add_photos_btn.setOnClickListener {
            openPicker()
        }

        // The controller reports pinch-driven column counts. Its current count also seeds the
        // layout manager below and is reapplied on configuration change.
        spanChangeDetector = PinchZoomController(context, recycler_view) { spanCount ->
            setSpanCount(spanCount)
        }
        layoutManager = GridLayoutManager(context, spanChangeDetector.getSpanCount())
        recycler_view.layoutManager = layoutManager
        // Applied again through setSpanCount so that the span index cache is invalidated for the
        // initial count.
        setSpanCount(layoutManager.spanCount)

        recycler_view.adapter = adapter
        recycler_view.addItemDecoration(ItemOffsetDecoration())

        // Each focus change starts a new animator. The line is looked up on every frame, so when
        // the view is gone that frame's update is skipped.
        album_name_text_edit.setOnFocusChangeListener { _, hasFocus ->
            // clear button follows the focus
            clear_edit_text.setVisible(hasFocus)

            // animate the bottom line
            val animator = ValueAnimator.ofFloat(
                    if (hasFocus) 0f else 1f,
                    if (hasFocus) 1f else 0f
            )
            animator.addUpdateListener {
                val line = animated_bottom_line
                line?.scaleX = (it.animatedValue as Float)
            }
            animator.duration = 250
            animator.start()
        }

        clear_edit_text.setOnClickListener {
            album_name_text_edit.setText(null)
        }

        // The empty-state button shows only while the grid is empty. After this, addPhotos and
        // onDeleteItem toggle it.
        add_photos_btn.setVisible(adapter.items.isEmpty())

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the controller's count after a configuration change so the grid matches the
        // current count.
        setSpanCount(spanChangeDetector.getSpanCount())
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the summary each time the screen resumes, for example on return from the
        // picker.
        updateAlbumInfo()
    }

    override fun getActionBarState(): ViewItem {
        val pickerConfig = createPickerConfig()
        // The picker toolbar entry shows the back button, with the bottom bar as its anchor.
        pickerConfig.showBackButton = true

        // The bottom bar is inflated only on the first call, so repeated calls reuse the same view
        // and listeners.
        inflateBottomBar()
        pickerConfig.anchorView = bottomBarView

        return pickerConfig
    }

    private fun inflateBottomBar() {
        context?.let { ctx ->
            if (bottomBarView == null) {
                // Inflated without a parent, because the toolbar config receives it as an anchor.
                bottomBarView = LayoutInflater.from(ctx)?.inflate(getActionBarButtonLayout(), null)

                val btn_confirm = bottomBarView?.findViewById<View>(R.id.btn_confirm)
                addPhotosButton = bottomBarView?.findViewById(R.id.btn_add_photos)

                btn_confirm?.setOnClickListener { createAlbum() }
                addPhotosButton?.setOnClickListener { openPicker() }
            }
        }
    }

    /**
     * Attaching and observing before the picker opens means selections made there reach addPhotos.
     * The keyboard is hidden so it does not stay over the picker.
     */
    private fun openPicker() {
        val fragment = PickerFragment()

        photosViewModel.attachLifecycle(photosRootFragment)
        photosViewModel.observePhotos(photosRootFragment, selectedPhotosObserver)

        openFragment(fragment, true, "PickerFragment")

        UiUtils.hideKeyboard(activity)
    }

    /**
     * Duplicates are found with contains, which uses PhotoItem equality. For example, items [A, B]
     * and incoming [B, C] add only C, set added to true, re-sort the list and rebind it all. If
     * nothing is new, the adapter and summary stay untouched, but the lifecycle is attached again
     * either way.
     */
    private fun addPhotos(photos: List<PhotoItem>) {
        var added = false
        for (photo in photos) {
            if (!adapter.items.contains(photo)) {
                adapter.items.add(photo)
                added = true
            }
        }
        // update adatper if there were added new items
        if (added) {
            if (adapter.items.size > 0) {
                add_photos_btn?.setVisible(false)
                addPhotosButton?.setVisible(true)
            }

            // Newest first by createdOrigAt. updateAlbumInfo relies on this order: index 0 is the
            // newest photo and the last index is the oldest.
            adapter.items.sortByDescending { it.createdOrigAt }
            adapter.notifyDataSetChanged()

            updateAlbumInfo()
        }

        photosViewModel.attachLifecycle(photosRootFragment)
    }

    /**
     * The range runs from the last item to the first, which is oldest to newest. Items held as
     * [t30, t20, t10] give a range from t10 to t30 and the plural count for 3. An empty list hides
     * the whole info block.
     */
    private fun updateAlbumInfo() {
        if (adapter.items.size > 0) {
            album_info?.setVisible(true)
            album_photos_counter?.let {
                it.text = UiUtils.getQuantityString(context, R.plurals.photos__album__countItems__format, adapter.items.size)
            }
            album_dates?.let {
                it.text = DateRangeFormatter.INSTANCE.formatRange(
                    adapter.items[adapter.items.size - 1].createdOrigAt,
                    adapter.items[0].createdOrigAt)
            }
        } else
            album_info?.setVisible(false)
    }

    /**
     * The position is read before removal so notifyItemRemoved gets the old index. An item not in
     * the list gives -1 and no notification. Removing the last photo brings back the empty-state
     * button and hides the bottom-bar add button.
     */
    private fun onDeleteItem(item: PhotoItem) {
        val pos = adapter.items.indexOf(item)
        adapter.items.remove(item)
        if (pos >= 0)
            adapter.notifyItemRemoved(pos)

        if (adapter.items.size == 0) {
            add_photos_btn?.setVisible(true)
            addPhotosButton?.setVisible(false)
        }

        updateAlbumInfo()
    }

    /**
     * The name is read from the edit text at call time. The loading dialog closes and the screen
     * pops only after the final step succeeds, which is creation alone when the grid is empty and
     * creation followed by adding the adapter's photos otherwise. Any failure goes to showError.
     */
    private fun createAlbum() {
        UiUtils.hideKeyboard(activity)

        showLoadingDialog(R.string.photos__albums__progress__creating)

        AdjustAnalytics.INSTANCE.logEvent("photos_album_created", null)
        // Clearing first disposes a request left from an earlier tap before the new one starts.
        disposables.clear()
        disposables += albumsManager.getDataSourceFactory().createAlbum(
                view?.findViewById<EditText>(R.id.album_name_text_edit)?.text.toString(),
                AlbumItem.Type.SIMPLE,
                false,
                selectedItems)
                .getSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { e ->
                    showError(e, "Creating album")
                }) { albumItem ->
                    if (adapter.items.size > 0) {
                        // add photos
                        disposables += albumsManager.getDataSourceFactory().addPhotos(albumItem.id, adapter.items)
                                .getSingle()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(onError = { e ->
                                    showError(e, "Creating album")
                                }) {
                                    Logger2.logger.info("CreateAlbumFragment", "Album created successfully")
                                    dismissLoadingDialog()
                                    navigator.popFragment()
                                }
                    } else {
                        Logger2.logger.info("CreateAlbumFragment", "Album created successfully")
                        dismissLoadingDialog()
                        navigator.popFragment()
                    }
                }

    }

    private fun setSpanCount(spanCount: Int) {
        layoutManager.spanCount = spanCount
        // Invalidating the cache makes the grid recompute item positions for the new count.
        layoutManager.spanSizeLookup.invalidateSpanIndexCache()
    }

    override fun onStop() {
        super.onStop()
        // Pending create or add-photos requests are disposed here, so their success or error
        // callbacks no longer run.
        disposables.clear()
    }

    private fun showError(e: Throwable, message: String) {
        // Logs the step name with the full throwable and shows the same connection error dialog
        // whatever the cause, then closes the loading dialog.
        Logger2.logger.error("CreateAlbumFragment", message + " error: ", e)
        DialogUtils.factory.showConfirmDialog(
                context,
                getString(R.string.common__error__checkConnection__tryAgain)
        )
        dismissLoadingDialog()
    }

}
