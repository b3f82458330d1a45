/*
 * Browses local storage as a list in which tapping a folder opens it and tapping a file toggles
 * its selection. onViewCreated sets up the adapter and lists either currentPath or FileManager's
 * roots, then applies the folderMode argument, which hides checkboxes. A folder tap stores its
 * path in currentPath and relists through setItems, which resets the per-row flags. A file tap
 * flips its flag, adds or removes its path in selectedPaths, then refreshes the title and that
 * row. setCurrentDirectory has to be called before the view is created to choose the starting
 * folder, and onPause saves currentPath to preferences.
 */
package com.evsatro.evsatro.ui.files.fragments.local

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.files.helper.FileActions
import com.evsatro.evsatro.tool.AppUtils2
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.files.FileEntry
import com.evsatro.files.FileEntry.FileType
import com.evsatro.files.FileManager
import com.telkomsel.cloudmax.R
import java.io.File

class LocalFilesFragment : BaseFilesFragment() {
    private var selectionCache2: HashMap<*, *>? = null
    /**
     * Read from the app's resources on first use and then kept; NONE mode does no locking.
     */
    private val cornerRadiusLazy = lazy(LazyThreadSafetyMode.NONE) {
        App.getInstance().resources.getDimensionPixelSize(R.dimen.files_item_icon_rounded_corners)
    }
    private val cornerRadius: Int
        get() = cornerRadiusLazy.value
    /**
     * Built once on first use: the image is center-cropped to the view first, then its corners are
     * rounded by cornerRadius.
     */
    private val requestOptionsLazy = lazy(LazyThreadSafetyMode.NONE) {
        RequestOptions()
            .transform(CenterCrop(), RoundedCorners(cornerRadius))
    }
    private val requestOptions: RequestOptions
        get() = requestOptionsLazy.value
    /**
     * Empty means the roots are shown; onViewCreated tests isNotEmpty to choose.
     */
    var currentPath = ""

    /**
     * Any path that FileActions does not report as an existing directory falls back to empty, so
     * the roots are listed.
     */
    fun setCurrentDirectory(path: String) {
        currentPath = if (!FileActions.isExistingDirectory(path)) "" else path
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = FilesRecyclerAdapter()
        recyclerView.adapter = adapter
        // With no arguments or no such key, folder mode is off.
        val folderMode = arguments?.getBoolean("folderMode") ?: false
        val list = if (currentPath.isNotEmpty()) FileManager.Companion.listDirectory(
            File(
                currentPath
            )
        ) else FileManager.Companion.listRoots()
        // setItems also sizes checkedState and calls updateTitle, so adapter must be assigned
        // before this, as it is above.
        adapter?.setItems(list as ArrayList<FileEntry>)
        // Applied after the first listing; rows bound from here on read the new flag.
        setFolderMode(folderMode)
    }

    private fun setFolderMode(b: Boolean) {
        (adapter as FilesRecyclerAdapter).setHideCheckboxes(b)
    }

    /**
     * Clears every selection, including those in other folders, then relists the directory
     * FileManager holds as current.
     */
    fun resetSelectionAndReload() {
        adapter?.selectAll(false)
        val list = FileManager.Companion.listCurrentDir() as ArrayList<FileEntry>
        adapter?.setItems(list)
    }

    /**
     * Saves the path even when it is empty, which is the case at the roots.
     */
    override fun onPause() {
        super.onPause()
        val prefs = PreferencesStore.getInstance(context)
        prefs.setLastUsedDirectoryPathForSaving(currentPath)
    }

    /**
     * Lists what navigateUpAndList returns; currentPath is not changed here.
     */
    fun loadAllItems() {
        adapter?.setItems(FileManager.Companion.navigateUpAndList() as ArrayList<FileEntry>)
    }

    /**
     * Replaces the base version, so the base class's cache isn't cleared by it. It runs twice on
     * destroy, once via the base onDestroyView and once below.
     */
    override fun clearSelectionCache() {
        if (selectionCache2 != null) {
            selectionCache2!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearSelectionCache()
    }

    inner class FilesRecyclerAdapter : BaseFilesRecyclerAdapter() {
        /**
         * True in folder mode: checkboxes are hidden and file rows get the disabled overlay.
         */
        private var hideCheckboxes = false

        fun setHideCheckboxes(c: Boolean) {
            hideCheckboxes = c
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.files_list_item,
                parent,
                false
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItems()[position]
            val vh = holder as ItemViewHolder
            val visible = View.VISIBLE
            var checked: Boolean
            // A missing array or an out-of-range index shows the row as unchecked.
            try {
                checked = checkedState!![position]
            } catch (e: java.lang.Exception) {
                checked = false
            }
            // The listener captures position and checked at bind time; notifyItemChanged rebinds
            // the row, so the captured value is fresh for the next tap.
            vh.clickableLayout.setOnClickListener {
                when (item.type) {
                    FileType.DIR -> {
                        currentPath = item.path
                        setItems(FileManager.Companion.listDirectory(File(currentPath)) as ArrayList<FileEntry>)
                    }
                    else -> {
                        // E.g. an unchecked row: checked is false, so the flag becomes true and
                        // the path is added; after the rebind, a second tap sees true, clears the
                        // flag and removes the path.
                        checkedState!![position] = !checked
                        if (!checked) {
                            selectedPaths[item.path] = item.path
                        } else {
                            selectedPaths.remove(item.path)
                        }
                        updateTitle()
                        notifyItemChanged(position)
                    }
                }
            }
            vh.nameText.text = item.name
            // File status is set first; the DIR branch below overwrites it with the folder format,
            // which has no size.
            vh.statusText.text = getString(
                R.string.files__localStorage__item__status__format_file,
                AppUtils2.formatByteCount(item.size, true),
                AppUtils2.getRelativeTime(context, item.modified)
            )
            vh.statusText.visibility = View.VISIBLE
            // The DIR branch below overrides this with INVISIBLE, so folder rows keep the
            // checkbox's space without showing it.
            vh.checkBox.visibility = if (hideCheckboxes) View.GONE else View.VISIBLE
            // Folder rows never show as checked, even after selectAll sets their flags.
            vh.checkBox.isChecked = checked && item.type != FileType.DIR
            // In folder mode the overlay covers every non-folder row.
            vh.disabledLayout.setVisible(hideCheckboxes && item.type != FileType.DIR)
            // Cancels any pending load on this recycled view, so a thumbnail requested for an
            // earlier item can't land in this row.
            Glide.with(vh.thumbnail).clear(vh.thumbnail)
            when (item.type) {
                FileType.IMAGE, FileType.VIDEO -> {
                    val defaultDrawable =
                        if (item.type == FileType.IMAGE) R.drawable.icon_list_image else R.drawable.icon_list_video
                    // The type's icon is shown while loading and kept if loading fails.
                    Glide.with(vh.thumbnail)
                        .load(Uri.fromFile(File(item.path)).toString())
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .apply(requestOptions)
                        .into(vh.thumbnail)
                }
                FileType.DIR -> {
                    vh.thumbnail.setImageResource(R.drawable.folder)
                    vh.statusText.text = getString(
                        R.string.files__localStorage__item__status__format_folder,
                        AppUtils2.getRelativeTime(context, item.modified)
                    )
                    vh.statusText.visibility = View.VISIBLE
                    vh.checkBox.visibility = View.INVISIBLE
                }
                FileType.AUDIO -> vh.thumbnail.setImageResource(R.drawable.icon_list_audio)
                FileType.TEXT -> vh.thumbnail.setImageResource(R.drawable.icon_list_document_text)
                FileType.APPLICATION -> vh.thumbnail.setImageResource(R.drawable.icon_list_application)
                else -> vh.thumbnail.setImageResource(R.drawable.icon_list_default)
            }
            // The disabled icon and text follow the checkbox's shown state, which is always false
            // for folders.
            UiUtils.setViewVisibility(
                vh.disabledIcon,
                if (vh.checkBox.isChecked) View.VISIBLE else View.GONE
            )
            UiUtils.setViewVisibility(
                vh.disabledText,
                if (vh.checkBox.isChecked) visible else View.GONE
            )
        }

        /**
         * Looks up each row view once when the holder is created, so binding doesn't search the
         * layout again.
         */
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val thumbnail: ImageView
            val checkBox: CheckBox
            val clickableLayout: View
            val nameText: TextView
            val statusText: TextView
            val disabledLayout: View
            val disabledText: View
            val disabledIcon: View

            init {
                thumbnail = itemView.findViewById(R.id.thumb)
                checkBox = itemView.findViewById(R.id.button_select)
                clickableLayout = itemView.findViewById(R.id.layout_clickable)
                nameText = itemView.findViewById(R.id.name)
                statusText = itemView.findViewById(R.id.status)
                disabledLayout = itemView.findViewById(R.id.layout_disabled)
                disabledText = itemView.findViewById(R.id.text_disabled)
                disabledIcon = itemView.findViewById(R.id.icon_disabled)
            }
        }
    }
}
