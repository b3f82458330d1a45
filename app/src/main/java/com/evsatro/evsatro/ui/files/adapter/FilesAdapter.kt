/*
 * Binds files and folders into rows with a name, a status line, a thumbnail and an optional
 * selection checkbox. The files setter and the selectAll, setSelectionMode and lockSelection calls
 * change one AdapterSettings object shared by all holders, then redraw every row, so new flags
 * take effect on the next bind. Each bind chooses which overlays to show and builds the status
 * text through getStatusText. It loads a thumbnail with Glide from a local copy or a remote URL,
 * falling back to a type icon. It takes checkbox state from the SelectionManager, in one of two
 * ways depending on whether selection is locked.
 */
package com.evsatro.evsatro.ui.files.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.evsatro.evsatro.App
import com.telkomsel.cloudmax.R as ViewIds
import com.evsatro.evsatro.tool.AppUtils2
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.files.helper.FileActions
import com.evsatro.evsatro.ui.files.helper.FileItemExtensionsKt
import com.evsatro.evsatro.ui.photos.helper.PhotosHelper
import com.evsatro.evsatro.ui.utils.SelectionManager
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.CellOverlayView
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.telkomsel.cloudmax.R

/**
 * Класс управляет списком файлов или папок
 */
class FilesAdapter : RecyclerView.Adapter<FilesAdapter.FileViewHolder>() {
    /**
     * A single instance is passed by reference to every bind, so holders always read the adapter's
     * current flags.
     */
    private val settings = AdapterSettings()
    var files: List<FileItem> = listOf()
        set(value) {
            // Replacing the list redraws all rows without computing a diff.
            field = value
            notifyDataSetChanged()
        }

    /**
     * When null, rows get no click handling and the checkbox branch in bind is skipped.
     */
    var itemListener: SelectionManager? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.files_list_item, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        holder.bind(files[position], position, itemListener, settings)
    }

    /**
     * Linear scan comparing names exactly, so the match is case-sensitive.
     */
    fun hasFileNamed(fileName: String): Boolean {
        for (item in files) {
            if (item.name == fileName) return true
        }
        return false
    }

    override fun getItemCount(): Int = files.size
    fun selectAll() {
        // This flag drives only the disabled layer chosen in getStatusText; it does not change any
        // SelectionManager state.
        settings.selectAll = true
        notifyDataSetChanged()
    }

    /**
     * In selection mode a file without a running operation shows its folder path in place of the
     * modified time.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        settings.selectionMode = selectionMode
        notifyDataSetChanged()
    }

    val isSelectionLocked: Boolean
        get() = settings.selectionLocked

    /**
     * Once locked, bind reads checkbox state from getSelectedIds and skips the multiple-choice
     * branch; no shown method unlocks it.
     */
    fun lockSelection() {
        settings.selectionLocked = true
        notifyDataSetChanged()
    }

    /**
     * The clickable, checkbox and disabled views are nullable and are later used with !!, so the
     * layout must contain them.
     */
    class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val layoutClickable: View?
        private val folderTitle: TextView
        private val nameText: TextView
        private val statusText: TextView
        private val thumb: AppCompatImageView
        private val overlay: CellOverlayView
        private val checkBox: AppCompatCheckBox?
        private val layoutDisabled: View?
        private val iconDisabled: View?
        private val textDisabled: View?
        private var adapterSettings: AdapterSettings? = null

        /**
         * Views are looked up once per holder and reused across binds.
         */
        init {
            layoutClickable = view.findViewById(ViewIds.id.layout_clickable)
            folderTitle = view.findViewById<FontTextView>(ViewIds.id.folder_title)
            nameText = view.findViewById<FontTextView>(ViewIds.id.name)
            statusText = view.findViewById<FontTextView>(ViewIds.id.status)
            thumb = view.findViewById(ViewIds.id.thumb)
            // The overlays layer must be a CellOverlayView or the cast throws.
            overlay = view.findViewById<View>(ViewIds.id.overlaysLayer) as CellOverlayView
            checkBox = view.findViewById(ViewIds.id.button_select)
            layoutDisabled = view.findViewById(ViewIds.id.layout_disabled)
            iconDisabled = view.findViewById(ViewIds.id.icon_disabled)
            textDisabled = view.findViewById(ViewIds.id.text_disabled)
        }

        fun bind(
            data: FileItem,
            position: Int,
            itemListener: SelectionManager?,
            adapterSettings: AdapterSettings,
        ) {
            // Stored before getStatusText runs further down, because that method reads the
            // settings from this field.
            this.adapterSettings = adapterSettings

            // Folders and files use separate title views, so exactly one of the two is shown per
            // row.
            folderTitle.setVisible(data.isDirectory)
            nameText.setVisible(!data.isDirectory)
            // The overlay is shown for files that are offline-available, processing or in error,
            // or that are shared; it is hidden for folders.
            overlay.setVisible(
                !data.isDirectory && (data.offlineStatus != FileItem.OfflineStatus.UNAVAILABLE || FileItemExtensionsKt.isShared(data))
            )

            if (data.isDirectory) {
                statusText.setVisible(false)

                // Folders hide the disabled layer here, because only the file branch calls
                // getStatusText, which sets it.
                layoutDisabled!!.setVisible(false)

                folderTitle.text = data.name
            } else {
                nameText.text = data.name

                // The third flag marks an offline copy that is processing or has failed.
                overlay.updateState(
                    data.offlineStatus == FileItem.OfflineStatus.AVAILABLE,
                    FileItemExtensionsKt.isShared(data),
                    data.offlineStatus == FileItem.OfflineStatus.PROCESSING || data.offlineStatus == FileItem.OfflineStatus.ERROR
                )
                // Also sets the disabled layer as a side effect, so it must run on every file
                // bind.
                statusText.text = getStatusText(data, position)
                statusText.setVisible(true)
            }

            val icon = FileActions.instance.getIconResource(data)
            // Only image and video items try a thumbnail; every other type shows the icon
            // directly.
            if (data.iconType == FileItem.IconType.IMAGE || data.iconType == FileItem.IconType.VIDEO) {
                val localFile = FileItemExtensionsKt.getLocalFile(data)
                // imgSrc stays empty when there is no local copy; the remote thumbnail URL,
                // combined with the auth token, is used instead.
                val imgSrc = if (localFile != null) Uri.fromFile(localFile).toString() else ""
                // A local file takes priority over the remote thumbnail, and the type icon serves
                // as both placeholder and error image.
                if (imgSrc.isNotEmpty() || !data.thumbnailUrl.isNullOrEmpty()) {
                    (if (imgSrc.isNotEmpty())
                        Glide.with(thumb).load(imgSrc)
                    else
                        Glide.with(thumb)
                            .load(
                                PhotosHelper.instance.buildGlideUrl(
                                    data.thumbnailUrl!!,
                                    PhotosHelper.instance.authToken
                                )
                            ))
                        .override(iconSize)
                        .placeholder(icon)
                        .error(icon)
                        .apply(glideOptions)
                        .into(thumb)
                } else {
                    // Clearing cancels any pending Glide load, so a late image from a recycled
                    // row's previous item cannot replace the icon.
                    Glide.with(thumb).clear(thumb)
                    thumb.setImageResource(icon)
                }
            } else {
                Glide.with(thumb).clear(thumb)
                thumb.setImageResource(icon)
            }

            if (itemListener != null) {
                // Click handling is set up again on every bind, because the position and item
                // change when the holder is recycled.
                itemListener.setupItemClick(layoutClickable!!, position, data, data.path)
                if (adapterSettings.selectionLocked) {
                    // In locked mode only files show a checkbox, and their state comes from the
                    // set of selected paths; folders keep whatever checked value the view already
                    // had.
                    checkBox!!.setVisible(!data.isDirectory)
                    if (!data.isDirectory) {
                        val isSelected = itemListener.getSelectedIds()
                            .contains(data.path)
                        checkBox!!.isChecked = isSelected
                    }
                } else {
                    // Unlocked rows show a checkbox only in multiple-choice mode; otherwise it is
                    // unchecked and hidden.
                    if (itemListener.isMultipleChoice) {
                        checkBox!!.setVisible(true)
                        val isSelected = itemListener.isSelected(data.path)
                        checkBox!!.isChecked = isSelected
                    } else {
                        checkBox!!.isChecked = false
                        checkBox!!.setVisible(false)
                    }
                    // The disabled layer's icon and text follow the checkbox, so a checked row
                    // shows them; this happens only in the unlocked branch.
                    UiUtils.setViewVisibility(iconDisabled, if (checkBox!!.isChecked) View.VISIBLE else View.GONE)
                    UiUtils.setViewVisibility(textDisabled, if (checkBox!!.isChecked) View.VISIBLE else View.GONE)
                }
            }
        }

        /**
         * The disabled layer is chosen first, then the text, which has three forms: progress of a
         * running upload or download, folder path in selection mode, or size and modified time.
         */
        private fun getStatusText(item: FileItem, position: Int): String {
            var filesUploadedDownloaded = ""
            var uploadDownloadProgressOp = 0
            // Returns the size text that all three formats begin with.
            val fileSizeStr = AppUtils2.formatByteCount(item.size, false)
            // Order matters: select-all wins over everything, then a processing or failed offline
            // copy, then a transfer, then any other operation. Only transfers leave the layer
            // visible but not clickable, so it does not take taps.
            if (adapterSettings!!.selectAll) {
                setDisabledOverlay(true, true)
            } else if (item.offlineStatus == FileItem.OfflineStatus.PROCESSING || item.offlineStatus == FileItem.OfflineStatus.ERROR) {
                setDisabledOverlay(true, true)
            } else if (item.operation is OperationUpload || item.operation is OperationDownload) {
                setDisabledOverlay(true, false)
            } else if (item.operation != null) {
                setDisabledOverlay(true, true)
            } else {
                setDisabledOverlay(false, true)
            }
            // An operation that is neither an upload nor a download still uses the progress
            // format, with an empty label and 0 progress.
            if (item.operation != null) {
                val operation = item.operation
                if (operation is OperationUpload) {
                    filesUploadedDownloaded = itemView.context
                        .getString(R.string.files__item__status__uploaded)
                    // Progress is a fraction scaled to a truncated percent; for example 0.456
                    // becomes 45.
                    uploadDownloadProgressOp = (operation.progress * 100).toInt()
                } else if (operation is OperationDownload) {
                    filesUploadedDownloaded = itemView.context
                        .getString(R.string.files__item__status__downloaded)
                    uploadDownloadProgressOp = (operation.progress * 100).toInt()
                }
                return itemView.context.getString(R.string.files__item__status__format_progress)
                    .format(fileSizeStr, filesUploadedDownloaded, uploadDownloadProgressOp)
            } else if (adapterSettings!!.selectionMode) {
                // Appends the item's folder. For example, "/docs/report.pdf" yields the label
                // followed by "/docs".
                var offlinePath = itemView.context.getString(R.string.sidemenu__item__files) + item.path.substringBeforeLast('/')
                // Long paths keep their last 30 characters behind an ellipsis; a 40-character path
                // becomes 31 characters.
                if (offlinePath.length > 30) {
                    offlinePath = "\u2026" + offlinePath.substring(offlinePath.length - 30, offlinePath.length)
                }
                return itemView.context.getString(R.string.files__item__status__format_offline)
                    .format(fileSizeStr, offlinePath)
            } else {
                val filesModified = itemView.context.getString(R.string.files__item__status__sortPrefix_modified)
                // Requires modifiedAt to be non-null for files without an operation outside
                // selection mode.
                val modified = AppUtils2.getRelativeTime(itemView.context, item.modifiedAt!!)
                return itemView.context.getString(R.string.files__item__status__format)
                    .format(fileSizeStr, filesModified, modified)
            }
        }

        /**
         * Visibility and clickability are set separately, so the layer can be shown while still
         * letting taps through.
         */
        private fun setDisabledOverlay(visible: Boolean, clickable: Boolean) {
            UiUtils.setViewVisibility(layoutDisabled, if (visible) View.VISIBLE else View.GONE)
            layoutDisabled!!.isClickable = clickable
            layoutDisabled!!.isFocusable = clickable
        }
    }

    /**
     * Plain mutable flags; the shown code only ever sets selectAll and selectionLocked to true.
     */
    class AdapterSettings {
        var selectAll: Boolean = false
        var selectionMode: Boolean = false
        var selectionLocked: Boolean = false
    }

    companion object {
        /**
         * Computed once on first use, without synchronization, from the application's resources,
         * and shared by all rows.
         */
        private val iconSize by lazy(LazyThreadSafetyMode.NONE) {
            App.getInstance().resources.getDimensionPixelSize(
                R.dimen.files_item_icon_size
            )
        }
        private val cornerRadius by lazy(LazyThreadSafetyMode.NONE) {
            App.getInstance().resources.getDimensionPixelSize(
                R.dimen.files_item_icon_rounded_corners
            )
        }
        /**
         * Crops to fill the thumbnail first and then rounds its corners, reusing one options
         * object for every load.
         */
        private val glideOptions: RequestOptions by lazy(LazyThreadSafetyMode.NONE) {
            RequestOptions()
                .transform(
                    CenterCrop(),
                    RoundedCorners(cornerRadius)
                )
        }
    }

}
