/*
 * Shows file entries in a RecyclerView and tracks which non-folder entries the user has picked,
 * for subclasses that supply the row views. The inner adapter keeps the sorted entries, and the
 * fragment's checkedState array holds one flag per entry at the same index. setItems rebuilds that
 * array, so row checks reset with each listing, while selectedPaths keeps selections across
 * folders. After each listing or selection change, updateTitle reads both to set the host
 * activity's toolbar title and select-all icon. Subclasses must assign adapter before updateTitle
 * runs under a SelectLocalFilesActivity, because it dereferences adapter with !!.
 */
package com.evsatro.evsatro.ui.files.fragments.local

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.files.activity.SelectLocalFilesActivity
import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.files.FileEntry
import com.evsatro.files.FileEntry.FileType
import com.evsatro.files.FileManager
import com.telkomsel.cloudmax.R
import java.util.Arrays

abstract class BaseFilesFragment : Fragment() {
    lateinit var recyclerView: RecyclerView
    var adapter: BaseFilesRecyclerAdapter? = null
    /**
     * One flag per adapter row, indexed like the adapter's items; setItems replaces it so its
     * length matches the current list.
     */
    var checkedState: BooleanArray? = null
    private var actionImage: ImageView? = null
    private var selectionCache: HashMap<*, *>? = null
    /**
     * Keys are the paths, so a selection made in one folder stays when another is opened. Insertion
     * order is kept, so getSelectedPathList returns paths in the order they were selected.
     */
    val selectedPaths: MutableMap<String, String> = LinkedHashMap()

    /**
     * Looks up the toolbar image in the activity once and keeps it; if the lookup gives null, it
     * is tried again on the next read.
     */
    private val actionImageView: ImageView?
        get() {
            if (actionImage == null) {
                actionImage = this.activity?.findViewById(R.id.ab_action_img) as ImageView?
            }
            return actionImage
        }

    /**
     * The toolbar action button is hidden while FileManager reports the root, and shown anywhere
     * below it.
     */
    private fun updateActionButton() {
        this.activity?.findViewById<View>(R.id.ab_action_button)?.visibility =
                if (FileManager.Companion.isAtRoot()) View.GONE else View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_files_local, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        return view
    }

    /**
     * Holds the sorted entries and answers selection queries; subclasses provide view holder
     * creation and binding.
     */
    abstract inner class BaseFilesRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: ArrayList<FileEntry> = arrayListOf()
        private var sortBySize = false

        fun setSortBySize(value: Boolean){
            sortBySize = value
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun getItems(): ArrayList<FileEntry> {
            return items
        }

        /**
         * Only non-folder rows count, so a list of folders alone, or an empty list, gives true;
         * e.g. [DIR, checked file, unchecked file] gives false.
         */
        fun isAllSelected(): Boolean {
            val n = items.size
            var selectedAll = true
            for (i in 0 until n) {
                if (items[i].type != FileType.DIR && !checkedState!![i]) {
                    selectedAll = false
                }
            }
            return selectedAll
        }

        /**
         * Returns on the first checked non-folder row; checked folder flags are ignored.
         */
        fun isAnySelected(): Boolean {
            val n = items.size
            for (i in 0 until n) {
                if (items[i].type != FileType.DIR && checkedState!![i]) {
                    return true
                }
            }
            return false
        }

        /**
         * The incoming list is sorted into a new ArrayList, so later changes to the caller's list
         * don't reach the adapter.
         */
        fun setItems(items: ArrayList<FileEntry>) {
            this.items.clear()
            // Newest first when sortBySize is set, otherwise folders first; ties are ordered by name
            this.items = if (sortBySize) {
                // Negating modified makes an ascending sort put larger timestamps first, e.g. 300,
                // 200, 100.
                ArrayList(items.sortedWith(compareBy({ -it.modified }, { it.name })))
            } else {
                // The key is false for a DIR, and false sorts before true, so folders come ahead
                // of files.
                ArrayList(items.sortedWith(compareBy({ FileType.DIR != it.type }, { it.name })))
            }

            // A fresh all-false array, so checks shown in the previous folder don't carry over
            // even though selectedPaths does.
            checkedState = BooleanArray(this.items.size)
            notifyDataSetChanged()
            updateTitle()
            // A folder picker host is told which folder FileManager now considers current.
            if (this@BaseFilesFragment.activity is SelectLocalFolderActivity) {
                val act = this@BaseFilesFragment.activity as SelectLocalFolderActivity?
                act!!.updateFolder(FileManager.Companion.currentFolder())
            }

        }

        fun selectAll(flag: Boolean) {
            // Every flag is set, folders included; only files reach selectedPaths below.
            Arrays.fill(checkedState!!, flag)
            if (flag) {
                for (i in items.indices) {
                    val item = items[i]
                    if (item.type === FileType.DIR || item.type === FileType.PREVIOUS) {
                        continue
                    }
                    // The same path key lets a row click remove this entry again.
                    selectedPaths[item.path] = item.path
                }
            } else {
                // Clearing also drops paths selected in other folders.
                selectedPaths.clear()
            }
            notifyDataSetChanged()
            updateTitle()
        }
    }

    /**
     * The count in the title covers selections from all folders, but the icon reflects only
     * isAllSelected for the rows now listed.
     */
    fun updateTitle() {
        updateActionButton()
        val title: String = if (selectedPaths.isNotEmpty()) {
            UiUtils.getQuantityString(
                context,
                R.plurals.photos__selection__format,
                selectedPaths.size
            )
        } else {
            if (this is MediaSelectionFragment) getString(R.string.files__localStorage__selectMedia__title) else getString(
                R.string.files__localStorage__selectOther__title
            )
        }
        val act = this.activity
        if (act is SelectLocalFilesActivity) {
            act.setToolbarTitle(title)
            val imageView = actionImageView
            imageView?.setImageResource(
                    if (adapter!!.isAllSelected()) {
                        if (this is MediaSelectionFragment) R.drawable.ic_media_selected else R.drawable.ic_checkbox_on_toolbar
                    } else {
                        if (this is MediaSelectionFragment) R.drawable.ic_media_unselected else R.drawable.ic_checkbox_off
                    })
        }
    }

    /**
     * If every file row is checked, this clears the selection; otherwise it selects all. It does
     * nothing while adapter is null.
     */
    fun toggleSelectAll() {
        if (adapter != null) {
            adapter!!.selectAll(!adapter!!.isAllSelected())
        }
    }

    /**
     * Values come out in insertion order of the LinkedHashMap.
     */
    fun getSelectedPathList(): ArrayList<String> {
        val paths: ArrayList<String> = arrayListOf()
        for ((_, value) in selectedPaths) {
            paths.add(value)
        }
        return paths
    }

    /**
     * Open so a subclass can clear its own cache instead; called from onDestroyView.
     */
    open fun clearSelectionCache() {
        if (selectionCache != null) {
            selectionCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearSelectionCache()
    }
}
