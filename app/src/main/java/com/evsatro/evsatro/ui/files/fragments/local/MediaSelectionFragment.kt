/*
 * Shows the device's media files as a three-column thumbnail grid where tapping a cell toggles it
 * in or out of the selection. onViewCreated installs the grid layout and a MediaAdapter, then
 * loads the list from FileManager into it. Each bind draws the thumbnail with Glide and wires a
 * click handler that flips the adapter's checkedState, updates selectedPaths, refreshes the title
 * and binds the cell again.
 */
package com.evsatro.evsatro.ui.files.fragments.local

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.files.FileEntry
import com.evsatro.files.FileManager
import com.telkomsel.cloudmax.R
import java.io.File

/**
 * The grid's toggled state lives in the adapter's checkedState, indexed by adapter position, and
 * in selectedPaths, keyed by path.
 */
class MediaSelectionFragment : BaseFilesFragment() {

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        recyclerView.layoutManager = GridLayoutManager(context, 3)
        adapter = MediaAdapter()
        adapter?.setSortBySize(true)
        recyclerView.adapter = adapter

        val files = FileManager.Companion.listMediaFiles()
        adapter?.setItems(files as ArrayList<FileEntry>)
    }

    inner class MediaAdapter : BaseFilesRecyclerAdapter() {

        inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val thumbnail: ImageView = itemView.findViewById(R.id.img_media)
            val selector: ImageView = itemView.findViewById(R.id.media_selector)
            val itemLayout: View = itemView.findViewById(R.id.item)
            val videoIcon: ImageView = itemView.findViewById(R.id.img_video)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_select_media, viewGroup, false)
            return MediaViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItems()[position]
            val media = holder as MediaViewHolder

            // Read once per bind and captured by the click handler below. This stays correct
            // because every click ends with notifyItemChanged, so the cell is bound again with a
            // fresh handler before the next tap.
            val selected = checkedState!![position]
            // Videos and images each get their own grid icon, which Glide shows both while loading
            // and when the file cannot be loaded.
            val iconDefault = if (item.type == FileEntry.FileType.VIDEO) R.drawable.icon_grid_video
            else R.drawable.icon_grid_image

            Glide
                .with(media.thumbnail)
                .load(Uri.fromFile(File(item.path)).toString())
                .centerCrop()
                .placeholder(iconDefault)
                .error(iconDefault)
                .into(media.thumbnail)

            media.itemLayout.setOnClickListener {
                checkedState!![position] = !selected

                // Selected paths are keyed by path.
                if (!selected) selectedPaths.put(item.path, item.path)
                else selectedPaths.remove(item.path)

                updateTitle()
                // Binding the cell again redraws the selector from the new checkedState value: a
                // cell that was false becomes true and shows ic_media_selected.
                notifyItemChanged(position)
            }

            media.selector.setImageResource(if (selected) R.drawable.ic_media_selected else R.drawable.ic_media_unselected)
            media.videoIcon.setVisible(item.type == FileEntry.FileType.VIDEO)
        }
    }

}
