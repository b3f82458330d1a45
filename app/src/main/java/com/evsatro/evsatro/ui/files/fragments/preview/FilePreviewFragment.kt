/*
 * Shows a fullscreen, swipeable preview of image and video files and lets the user act on the file
 * currently on screen. The starting list comes from FileItemsHolder and the start page from the
 * focus item in the arguments; each resume lists the parent directory again and refreshes matching
 * entries. The fragment and PreviewPagerAdapter share one mutable list: the fragment edits it in
 * place, then calls setItems, and the adapter's notifyDataSetChanged reaches dataObserver, which
 * redraws the title, counter and buttons or closes the dialog. Every action reads its target from
 * currentIndex, which the pager's page-selected callback keeps current.
 */
package com.evsatro.evsatro.ui.files.fragments.preview

import android.content.res.Configuration
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evsatro.evsatro.AdjustAnalytics
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.tool.AppUtils2
import com.evsatro.evsatro.ui.files.helper.FileItemExtensionsKt
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.utils.FlingLayout
import com.evsatro.evsatro.ui.utils.SpinnerImageView
import com.evsatro.evsatro.ui.utils.finishNoAnim
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.ui.view.SafeViewPager
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.fs.safeParentPath2
import com.telkomsel.cloudmax.R
import io.reactivex.disposables.Disposable
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase
import kotlin.math.roundToInt

class FilePreviewFragment : BaseFilesPreviewFragment() {

    /**
     * Index into items of the page on screen; the action methods read it, so it must stay inside
     * items.
     */
    private var currentIndex = 0
    /**
     * Shared with the adapter by reference through setItems, so in-place edits here are what the
     * pages show after the next notify.
     */
    private var items = mutableListOf<FileItem>()
    private var focusItem: FileItem? = null
    private var pagerAdapter: PreviewPagerAdapter? = null
    private var fadeInAnimation: Animation? = null
    private var fadeOutAnimation: Animation? = null
    /**
     * Directory listed on each resume to refresh the items; null or empty skips the refresh.
     */
    private var parentPath: String? = null
    /**
     * Subscription for the running directory listing, disposed before each new listing and on
     * pause so only one is active.
     */
    private var loadDisposable: Disposable? = null

    /**
     * Falls back to portrait when resources is null, which sends updateLayoutMargins to its
     * portrait branch.
     */
    private val currentOrientation: Int
        get() = resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT

    companion object {
        private const val ARG_FOCUS_ITEM = "focus_item"
        private const val ARG_PARENT_PATH = "parent_path"

        /**
         * Stores the focus item and its parent path in the arguments; onCreate reads them back.
         */
        fun newInstance(focusItem: FileItem): FilePreviewFragment {
            return FilePreviewFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_FOCUS_ITEM, focusItem)
                    putString(ARG_PARENT_PATH, focusItem.path.safeParentPath2())
                }
            }
        }

        /**
         * Keeps only items that are images or videos, in their original order; an empty input
         * gives an empty list.
         */
        private fun filterPreviewable(items: List<FileItem>): List<FileItem> =
            items.filter {
                FileItemExtensionsKt.isImage(it) || FileItemExtensionsKt.isVideo(it)
            }
    }

    /**
     * Runs before the view exists, so the adapter is built and filled here and the pager only gets
     * it in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No frame and a fullscreen theme, so the dialog covers the whole screen.
        setStyle(STYLE_NO_FRAME, R.style.FullscreenDialogTheme)
        items.addAll(FileItemsHolder.INSTANCE.items)
        focusItem = requireArguments().get(ARG_FOCUS_ITEM) as? FileItem
        parentPath = requireArguments().getString(ARG_PARENT_PATH)
        // If the focus item is missing or not in the list, currentIndex stays 0 and the preview
        // opens on the first item.
        if (focusItem != null && items.contains(focusItem!!)) {
            currentIndex = items.indexOf(focusItem!!)
        }
        // A dismiss from any page closes the activity without an animation; the fling callback's
        // third argument is the fling progress f.
        pagerAdapter = PreviewPagerAdapter(
            dismissListener = { finishNoAnim(requireActivity()) },
            // Fades the background and the controls while a page is flung away
            flingChangeListener = { _, _, f: Float ->
                requireView().findViewById<FrameLayout>(R.id.files_preview_root_view)
                    .setBackgroundColor(Color.argb((255 * (1f - f)).roundToInt(), 0, 0, 0))
                requireView().findViewById<ConstraintLayout>(R.id.actionsView).alpha = 1f - f * 3
                requireView().findViewById<ConstraintLayout>(R.id.metaView).alpha = 1f - f * 3
            })
        // Called before the observer is registered, so this first notify does not run
        // dataObserver, which needs the pager view.
        pagerAdapter?.setItems(items)
        pagerAdapter?.registerDataSetObserver(dataObserver)
        // Bridges taps and play clicks on adapter pages back to this fragment.
        pagerAdapter?.listener = object : PreviewActionListener {
            override fun onSingleTap() {
                toggleControls()
            }

            override fun onPlayClicked() {
                playCurrent()
            }
        }
        // One animation object is shared by metaView and actionsView, so both fade together over
        // 500 ms.
        fadeInAnimation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 500
        }
        fadeOutAnimation = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 500
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutMargins()
    }

    /**
     * In landscape, actionsView gets the navigation bar height as its start and end margin, and
     * metaView gets the same; in portrait, actionsView gets it as its bottom margin and all side
     * margins become 0. Any other orientation leaves the margins as they were. For a bar height of
     * 48, portrait ends with bottomMargin 48 and start/end 0.
     */
    private fun updateLayoutMargins() {
        with(requireView().findViewById<ConstraintLayout>(R.id.actionsView)) {
            // The casts require both views to sit directly in a FrameLayout.
            val layoutParams = this.layoutParams as FrameLayout.LayoutParams
            val layoutParamsMeta = requireView().findViewById<ConstraintLayout>(R.id.metaView).layoutParams as FrameLayout.LayoutParams

            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.apply {
                    bottomMargin = 0
                    marginStart = AppUtils.cachedNavBarHeight
                    // Read after marginStart is set on the line above, so end equals the new start
                    // value.
                    marginEnd = layoutParams.marginStart
                }
                layoutParamsMeta.apply {
                    marginStart = layoutParams.marginStart
                    marginEnd = layoutParams.marginStart
                }
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.apply {
                    bottomMargin = AppUtils.cachedNavBarHeight
                    marginStart = 0
                    marginEnd = 0
                }
                layoutParamsMeta.apply {
                    marginStart = 0
                    marginEnd = 0
                }
            }
            // The parameters are assigned back so the views lay out again with the new margins.
            this.layoutParams = layoutParams
            requireView().findViewById<ConstraintLayout>(R.id.metaView).layoutParams = layoutParamsMeta
        }
    }

    /**
     * onCreate reads its list from FileItemsHolder, so the holder is asked to save its items along
     * with the fragment state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        FileItemsHolder.INSTANCE.saveItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_files_preview_media, container, false)
        view.findViewById<AppCompatImageView>(R.id.menuRemove).setOnClickListener {
            removeCurrentItem()
        }

        view.findViewById<AppCompatImageView>(R.id.menuShare).setOnClickListener {
            shareCurrentItem()
        }

        view.findViewById<AppCompatImageView>(R.id.menuOfflineModeAdd).setOnClickListener {
            addCurrentOffline()
        }

        view.findViewById<AppCompatImageView>(R.id.menuOfflineModeRemove).setOnClickListener {
            removeCurrentOffline()
        }

        view.findViewById<AppCompatImageView>(R.id.menuMore).setOnClickListener {
            showMenu()
        }

        // Only page selection matters: it moves currentIndex and refreshes the title, counter and
        // buttons.
        view.findViewById<SafeViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentIndex = position
                updateMetaForPage(position)
            }
        })
        view.findViewById<SafeViewPager>(R.id.view_pager).adapter = pagerAdapter
        // Keeps two pages on each side of the current one built, so nearby previews are already
        // loading.
        view.findViewById<SafeViewPager>(R.id.view_pager).offscreenPageLimit = 2
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Jumps straight to the focus page with no scroll animation; this needs the view, so it
        // cannot happen in onCreate.
        setCurrentPage(currentIndex)
    }

    override fun onResume() {
        super.onResume()

        updateLayoutMargins()

        // Ends any listing still running so two results cannot overwrite items.
        loadDisposable?.dispose()
        parentPath?.let { parentPath ->
            if (parentPath.isNotEmpty()) {
                val browser = FileManager.getBrowser()
                // Errors are ignored, leaving the current list as it is.
                loadDisposable = browser.listDirectory(parentPath).subscribe({ items ->
                    items?.let {
                        // Only images and videos are used; if the directory has none, the list is
                        // left unchanged.
                        val newList = filterPreviewable(items)
                        if (newList.isNotEmpty()) {
                            // Replaces entries that have the same path; files new to the directory
                            // are not added, so the size and page order stay the same.
                            updateItems(newList)
                            // Notifies the adapter, which rebuilds the pages and, through
                            // dataObserver, the title and buttons.
                            pagerAdapter?.setItems(this.items)
                        }
                    }
                }, { })
            }
        }

        // Back is caught on the dialog so it closes the whole activity; returning true consumes
        // the key.
        requireDialog().setOnKeyListener { _, i, event ->
            if (i == KeyEvent.KEYCODE_BACK) {
                requireActivity().finish()
                return@setOnKeyListener true
            }
            false
        }
    }

    /**
     * Disposing here drops a listing whose result would come back while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        loadDisposable?.dispose()
    }

    /**
     * Moves the pager without animation and also updates the title, counter and buttons, since a
     * jump without a scroll might not fire onPageSelected.
     */
    private fun setCurrentPage(page: Int) {
        view?.findViewById<SafeViewPager>(R.id.view_pager)?.setCurrentItem(page, false)
        updateMetaForPage(page)
    }

    /**
     * Fills the title and counter for the page and sets the action buttons from the item's offline
     * status; page must be a valid index into items.
     */
    private fun updateMetaForPage(page: Int) {
        // Enables or disables all five action buttons at once.
        val setEnabledAll = { enabled: Boolean ->
            view?.findViewById<AppCompatImageView>(R.id.menuRemove)?.isEnabled = enabled
            view?.findViewById<AppCompatImageView>(R.id.menuShare)?.isEnabled = enabled
            view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeAdd)?.isEnabled = enabled
            view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeRemove)?.isEnabled = enabled
            view?.findViewById<AppCompatImageView>(R.id.menuMore)?.isEnabled = enabled
        }

        val item = items[page]
        view?.findViewById<FontTextView>(R.id.metaTitle)?.text = item.name
        // The counter is one-based: page 2 of 5 items passes 3 and 5 to the format string.
        view?.findViewById<FontTextView>(R.id.metaCount)?.text = String.format(getString(R.string.preview__counter__format), (page + 1), items.size)
        when (item.offlineStatus) {
            // Not stored offline: every action is enabled and the add-offline button is shown.
            FileItem.OfflineStatus.UNAVAILABLE -> {
                setEnabledAll(true)
                view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeAdd)?.setVisible(true)
                view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeRemove)?.setVisible(false)
            }
            // Offline copy in progress: every action is disabled while the remove-offline button
            // is shown.
            FileItem.OfflineStatus.PROCESSING -> {
                setEnabledAll(false)
                view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeRemove)?.setVisible(true)
                view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeAdd)?.setVisible(false)
            }
            // Available and failed copies both show the remove-offline button with every action
            // enabled.
            FileItem.OfflineStatus.AVAILABLE, FileItem.OfflineStatus.ERROR -> {
                setEnabledAll(true)
                view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeRemove)?.setVisible(true)
                view?.findViewById<AppCompatImageView>(R.id.menuOfflineModeAdd)?.setVisible(false)
            }
        }
    }

    private fun toggleControls() {
        setControlsVisible(!isControlsVisible)
    }

    /**
     * Returns early when there is no change, so a repeated call does not restart the fade;
     * visibility is set right after the fade starts.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (isControlsVisible == visible) return
        if (visible) {
            view?.findViewById<ConstraintLayout>(R.id.metaView)?.startAnimation(fadeInAnimation)
            view?.findViewById<ConstraintLayout>(R.id.metaView)?.setVisible(true)
            view?.findViewById<ConstraintLayout>(R.id.actionsView)?.startAnimation(fadeInAnimation)
            view?.findViewById<ConstraintLayout>(R.id.actionsView)?.setVisible(true)
        } else {
            view?.findViewById<ConstraintLayout>(R.id.metaView)?.startAnimation(fadeOutAnimation)
            view?.findViewById<ConstraintLayout>(R.id.metaView)?.setVisible(false)
            view?.findViewById<ConstraintLayout>(R.id.actionsView)?.startAnimation(fadeOutAnimation)
            view?.findViewById<ConstraintLayout>(R.id.actionsView)?.setVisible(false)
        }
    }

    /**
     * Only metaView is checked; actionsView is always toggled with it, so the two stay in step.
     */
    private val isControlsVisible: Boolean
        get() = view?.findViewById<ConstraintLayout>(R.id.metaView)?.visibility == View.VISIBLE

    /**
     * When the delete succeeds, the item is dropped from the list, which may close the activity if
     * it was the last one.
     */
    private fun removeCurrentItem() {
        AdjustAnalytics.INSTANCE.logEvent("files_file_remove", null)
        val item = items[currentIndex]
        // Item was captured before the call, so the result applies to that file even if the page
        // changed meanwhile.
        deleteFile(item) { success, _ ->
            if (success) {
                replaceItem(item, newItem = null)
            }
        }
    }

    private fun shareCurrentItem() {
        AdjustAnalytics.INSTANCE.logEvent("files_file_share", null)
        val item = items[currentIndex]
        // Sharing can return an updated item, for example one that now has a link; it replaces the
        // old one only on success.
        shareFile(item) { success, newItem, _ ->
            if (success && newItem != null) {
                replaceItem(item, newItem)
            }
        }
    }

    private fun addCurrentOffline() {
        AdjustAnalytics.INSTANCE.logEvent("files_file_offline", null)
        val item = items[currentIndex]
        makeAvailableOffline(item)
    }

    /**
     * Works on the current item like the other actions.
     */
    private fun removeCurrentOffline() {
        val item = items[currentIndex]
        removeOffline(item)
    }

    private fun openWithCurrent() {
        val item = items[currentIndex]
        openFile(item)
    }

    private fun unshareCurrent() {
        val item = items[currentIndex]
        // On success, the returned item takes the place of the old one so the menu stops offering
        // unshare for it.
        deleteLink(item) { success, newItem, _ ->
            if (success && newItem != null) {
                replaceItem(item, newItem)
            }
        }
    }

    private fun renameCurrent() {
        val item = items[currentIndex]
        // A successful rename swaps in the returned item and redraws the title, because the name
        // shown comes from items.
        renameFile(item) { success, newItem, _ ->
            if (success && newItem != null) {
                replaceItem(item, newItem)
                updateMetaForPage(currentIndex)
            }
        }
    }

    private fun moveCurrent() {
        val item = items[currentIndex]
        selectCloudFolder(item)
    }

    private fun saveCurrentOnSd() {
        val item = items[currentIndex]
        chooseLocalFolder(item)
    }

    /**
     * Streams the current file when its play button is tapped.
     */
    private fun playCurrent() {
        streamFile(items[currentIndex])
    }

    /**
     * Called once a destination is chosen for a file; the file is removed from this preview
     * whatever the destination, and the activity closes if none are left.
     */
    override fun onDestinationChosen(fileItem: FileItem, destination: String) {
        replaceItem(fileItem, null)
    }

    /**
     * Builds the overflow menu each time, so the unshare entry reflects whether the current item
     * is shared at that moment.
     */
    private fun showMenu() {
        val item = items[currentIndex]
        val menu = PopupMenu(activity, view?.findViewById<AppCompatImageView>(R.id.menuMore))

        // MenuAction.code is the item id and the ordinal is the sort order, so entries appear in
        // enum declaration order.
        menu.menu.add(Menu.NONE, MenuAction.OPEN_WITH.code, MenuAction.OPEN_WITH.ordinal, formatMenuTitle(getString(R.string.common__action__openWith)))
        if (FileItemExtensionsKt.isShared(item)) {
            menu.menu.add(Menu.NONE, MenuAction.UNSHARE.code, MenuAction.UNSHARE.ordinal, formatMenuTitle(getString(R.string.common__action__unshare)))
        }
        menu.menu.add(Menu.NONE, MenuAction.RENAME.code, MenuAction.RENAME.ordinal, formatMenuTitle(getString(R.string.common__action__rename)))
        menu.menu.add(Menu.NONE, MenuAction.MOVE.code, MenuAction.MOVE.ordinal, formatMenuTitle(getString(R.string.common__action__move)))
        menu.menu.add(Menu.NONE, MenuAction.SAVE_ON_SD.code, MenuAction.SAVE_ON_SD.ordinal, formatMenuTitle(getString(R.string.common__action__saveOnSD)))

        // This lambda's parameter is the menu item; the file it acts on is read again from
        // currentIndex.
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MenuAction.OPEN_WITH.code -> openWithCurrent()
                MenuAction.UNSHARE.code -> unshareCurrent()
                MenuAction.RENAME.code -> renameCurrent()
                MenuAction.MOVE.code -> moveCurrent()
                MenuAction.SAVE_ON_SD.code -> saveCurrentOnSd()
            }
            // Every click counts as handled, including ids not listed above.
            true
        }
        menu.show()
    }

    /**
     * Applies the popup font through AppUtils2, then colours the characters from 0 up to the
     * length of the plain title.
     */
    private fun formatMenuTitle(title: CharSequence): CharSequence {
        val color = requireActivity().resources.getColor(R.color.popup_menu_item_text)
        val titleCharSequence = AppUtils2.styleWithFont(requireActivity(), title, getString(R.string.font_popup_menu_text))
        val ssb = SpannableStringBuilder(titleCharSequence)
        ssb.setSpan(ForegroundColorSpan(color), 0, title.length, 0)
        return ssb
    }

    /**
     * Matches by path, not by object equality, so an item whose other fields changed is still
     * found; a null newItem removes the match, otherwise it is replaced in the same slot.
     */
    private fun replaceItem(oldItem: FileItem, newItem: FileItem?) {
        val i = items.firstOrNull { it.path == oldItem.path }
        if (i != null) {
            if (newItem == null) {
                items.remove(i)
            } else {
                val index = items.indexOf(i)
                if (index >= 0) items[index] = newItem
            }
        }

        // An empty list closes the activity; otherwise the adapter is notified so the pages and
        // controls follow the change.
        if (items.isEmpty()) {
            requireActivity().finish()
        } else {
            pagerAdapter?.setItems(items)
        }
    }

    /**
     * Swaps in fresh copies of items that are already shown, matched by path; items absent from
     * newItems stay as they were and nothing is added, so currentIndex stays valid.
     */
    private fun updateItems(newItems: List<FileItem>) {
        newItems.forEach { item ->
            items.firstOrNull { it.path == item.path }?.let { oldItem ->
                val i = items.indexOf(oldItem)
                if (i >= 0) items[i] = item
            }
        }
    }

    /**
     * Code is used as the menu item id and must be unique per entry.
     */
    private enum class MenuAction(val code: Int) {
        OPEN_WITH(1),
        UNSHARE(2),
        RENAME(3),
        MOVE(4),
        SAVE_ON_SD(5);
    }

    /**
     * Callbacks from a page back to the fragment: a single tap toggles the controls and the play
     * button starts streaming.
     */
    interface PreviewActionListener {
        fun onSingleTap()
        fun onPlayClicked()
    }

    /**
     * Builds one page view per item; both lambdas are passed to every page's FlingLayout so a
     * fling can fade the fragment's background or close it.
     */
    class PreviewPagerAdapter(
        private val dismissListener: () -> Unit = {},
        private val flingChangeListener: (
            dX: Int,
            dY: Int,
            alpha: Float
        ) -> Unit = { _: Int, _: Int, _: Float -> }
    ) : PagerAdapter() {

        // Updates the loading views of one page when Glide finishes; it only touches them if that
        // page is on screen.
        private class ImageLoadListener(private val view: View, private val item: FileItem) : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                if (view.isShown) {
                    view.findViewById<FontTextView>(R.id.notLoaded).setVisible(true)
                    view.findViewById<SpinnerImageView>(R.id.progressBar).setVisible(false)
                }
                // Returning false lets Glide go on with its usual failure handling.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                if (view.isShown) {
                    // The play button appears only after a successful load and only for videos.
                    view.findViewById<AppCompatImageView>(R.id.buttonPlay).setVisible(FileItemExtensionsKt.isVideo(item))
                    view.findViewById<SpinnerImageView>(R.id.progressBar).setVisible(false)
                }
                return false
            }


        }

        var listener: PreviewActionListener? = null
        private var items = listOf<FileItem>()

        // Keeps a reference to the given list, not a copy, and notifies observers, including the
        // fragment's dataObserver.
        fun setItems(data: List<FileItem>) {
            items = data
            notifyDataSetChanged()
        }

        // Builds a page: it wires the fling and tap callbacks, allows zoom and double tap only for
        // images, then loads the preview with Glide.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Set when a local copy of the file exists.
            var canUseLocal = false
            val view = LayoutInflater.from(container.context).inflate(R.layout.files_preview_media_item, container, false)

            with(view.findViewById<FlingLayout>(R.id.fl_root)) {
                setDismissListener(dismissListener)
                setFlingChangeListener(flingChangeListener)
            }

            val item = items[position]
            view.findViewById<AppCompatImageView>(R.id.buttonPlay).setOnClickListener {
                listener?.onPlayClicked()
            }
            view.findViewById<ImageViewTouch>(R.id.preview).displayType = ImageViewTouchBase.DisplayType.FIT_TO_SCREEN
            view.findViewById<ImageViewTouch>(R.id.preview).setSingleTapListener(object : ImageViewTouch.OnImageViewTouchSingleTapListener {
                override fun onSingleTapConfirmed() {
                    listener?.onSingleTap()
                }
            })
            view.findViewById<FontTextView>(R.id.notLoaded)?.setVisible(false)
            view.findViewById<ImageViewTouch>(R.id.preview).setScaleEnabled(FileItemExtensionsKt.isImage(item))
            view.findViewById<ImageViewTouch>(R.id.preview).doubleTapEnabled = FileItemExtensionsKt.isImage(item)
            var previewLink = item.previewUrl
            // A local copy wins: its file URI is loaded directly with no auth; without one,
            // previewUrl is wrapped by PhotosHelper with the auth token.
            val localFile = FileItemExtensionsKt.getLocalFile(item)
            if (localFile != null) {
                previewLink = Uri.fromFile(localFile).toString()
                canUseLocal = true
            }
            (if (canUseLocal) {
                Glide.with(view.findViewById<ImageViewTouch>(R.id.preview)).load(previewLink)
            } else Glide.with(view.findViewById<ImageViewTouch>(R.id.preview)).load(
                PhotosHelper.instance.buildGlideUrl(previewLink, PhotosHelper.instance.getAuthToken()))).priority(Priority.HIGH)
                .listener(ImageLoadListener(view, item))
                .into(view.findViewById<ImageViewTouch>(R.id.preview))

            // The page view is both added to the pager and returned as the key that
            // isViewFromObject compares against.
            container.addView(view)

            return view
        }

        // The key returned by instantiateItem is the page view itself, so removing it frees the
        // page.
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = (view == `object`)

        override fun getCount(): Int = items.size

        // Makes the pager recreate every page whenever the data changes
        override fun getItemPosition(`object`: Any): Int = POSITION_NONE
    }

    // Views looked up by id, cached until the view is destroyed
    private var viewCache10: HashMap<Int, View?>? = null

    /**
     * Creates the map on first use; a lookup finds the view from the root view and stores it, and
     * with no view yet it returns null and stores nothing.
     */
    override fun getCachedView(id: Int): View? {
        if (viewCache10 == null) {
            viewCache10 = HashMap()
        }
        var cachedView = viewCache10?.get(id)
        // A stored null also lands here, so ids that were not found are searched again each time.
        if (cachedView == null) {
            val rootView = view ?: return null
            cachedView = rootView.findViewById(id)
            viewCache10?.put(id, cachedView)
        }
        return cachedView
    }

    override fun clearViewCache() {
        viewCache10?.clear()
    }

    /**
     * Clears the cache so views from a destroyed layout are not returned once a new view is made.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Runs after every adapter notify: an empty list dismisses the dialog, otherwise the controls
     * are redrawn for the pager's current page.
     */
    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() {
            val itemsCount = items.size
            // The force unwrap needs the view and pager to exist, which is why the observer is
            // only registered after the first setItems in onCreate.
            val currentItem = view?.findViewById<SafeViewPager>(R.id.view_pager)!!.currentItem

            if (itemsCount == 0) {
                dismiss()
            } else {
                updateMetaForPage(currentItem)
            }
        }
    }
}
