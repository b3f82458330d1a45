/*
 * Shows the current cloud folder and runs folder actions, or actions on the selected files, from
 * the options menu. onSelectionUpdated keeps actionMenu in step with the selection and invalidates
 * the menu, so onPrepareOptionsMenu can pick the items to show. Pickers are started with a request
 * code and the items in EXTRA_SOURCE_FILES; onActivityResult reads both back to move, copy, save
 * or upload. Other work runs as RxJava streams through run or through the download helpers, with
 * one progress dialog at a time. Every subscription goes into disposables, which onDestroyView
 * clears along with the dialog.
 */
package com.evsatro.evsatro.ui.files.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.files.activity.SelectCloudFolderActivity
import com.evsatro.evsatro.ui.files.activity.SelectLocalFilesActivity
import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity
import com.evsatro.evsatro.ui.files.helper.ErrorMessageMapper
import com.evsatro.evsatro.ui.files.helper.ErrorMessageMapper.OperationType
import com.evsatro.evsatro.ui.files.helper.FileActionMenu
import com.evsatro.evsatro.ui.files.helper.FileActions
import com.evsatro.evsatro.ui.files.helper.FileCache
import com.evsatro.evsatro.ui.files.helper.FilePreviewLauncher
import com.evsatro.evsatro.ui.files.helper.FileItemExtensionsKt
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.telkomsel.cloudmax.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.Serializable

/**
 * The files screen: the cloud folder with its actions. The menu shows the folder actions, or,
 * during a selection, the actions FileActionMenu allows for it.
 */
class FilesHomeFrg : BaseFilesFrg() {
    /**
     * Holds every subscription started here; onDestroyView clears it so callbacks stop reaching
     * views that are gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * A null item in onSelectionUpdated replaces it with a fresh instance; otherwise it is updated
     * in place, one item per call.
     */
    private var actionMenu = FileActionMenu()
    /**
     * At most one dialog is kept, because showProgress dismisses the previous one before storing
     * the new one.
     */
    private var progressDialog: AlertDialog? = null

    override fun setupViews(view: View, savedInstanceState: Bundle?) {
        super.setupViews(view, savedInstanceState)
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun loadFile(fileItem: FileItem) {
        // pictures and videos open in the preview, other files in another app
        if (!FilePreviewLauncher.companion.openPreview(fileItem, filesAdapter.files, requireActivity())) {
            openWith(fileItem)
        }
    }

    override fun onSelectionUpdated(selected: Boolean, item: FileItem?) {
        // A null item drops all tracked selection; invalidateOptionsMenu then makes
        // onPrepareOptionsMenu recompute which items are visible.
        if (item == null) actionMenu = FileActionMenu() else actionMenu.updateSelection(selected, item)
        activity?.invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.files_home, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // A missing adapter or listener counts as not selecting, so the folder actions show.
        val selecting = filesAdapter?.itemListener?.isMultipleChoice == true
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Example: with no selection, menu_rename is hidden because it is not in
            // FOLDER_ACTIONS; while selecting, even menu_search shows only if actionMenu allows
            // it.
            item.isVisible = if (selecting) actionMenu.isActionAllowed(item.itemId) else item.itemId in FOLDER_ACTIONS
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Read once before the action runs. Rename, share and unshare use only the first item, so
        // those branches expect at least one selected file.
        val selected = selectedFiles
        when (item.itemId) {
            R.id.menu_search -> mode = Mode.SEARCH
            R.id.menu_offline -> mode = Mode.OFFLINE
            R.id.menu_create_folder -> createFolder()
            // EXTRA_MEDIA is true only for menu_add_media; both entries come back under
            // ADD_FILES_REQUEST.
            R.id.menu_add_files, R.id.menu_add_media -> startActivityForResult(Intent(activity, SelectLocalFilesActivity::class.java)
                .putExtra(SelectLocalFilesActivity.EXTRA_MEDIA, item.itemId == R.id.menu_add_media), ADD_FILES_REQUEST)
            R.id.menu_rename -> rename(selected.first())
            R.id.menu_move -> pickFolder(SelectCloudFolderActivity::class.java, selected, MOVE_REQUEST)
            R.id.menu_copy -> pickFolder(SelectCloudFolderActivity::class.java, selected, COPY_REQUEST, getString(R.string.files__action__copy))
            R.id.menu_export_save -> pickFolder(SelectLocalFolderActivity::class.java, selected, SAVE_REQUEST)
            R.id.menu_delete -> delete(selected)
            R.id.menu_share -> share(selected.first())
            // Removes the public link of the first selected item; the progress text reuses the
            // sharing string.
            R.id.menu_unshare -> run(FileManager.getOperations().deleteLink(selected.first()), R.string.common__progress__sharing, OperationType.COMMON)
            // Offline changes bypass run, so they show no progress dialog and no error dialog.
            R.id.menu_fav_add -> selected.forEach { FileManager.offline.makeAvailableOffline(it) }
            R.id.menu_fav_del -> selected.forEach { FileManager.offline.removeOffline(it) }
            // One file is opened in a viewer app; several are downloaded and sent together.
            R.id.menu_export_export -> if (selected.size == 1) openWith(selected.first()) else export(selected)
            // Both queues are cancelled by path, so the call does not depend on whether the item
            // is uploading or downloading.
            R.id.menu_cancel -> selected.forEach {
                FileManager.getUploader().cancelByPath(it.path)
                FileManager.getDownloader().cancelByPath(it.path)
            }
            else -> return false
        }
        // Any handled action ends multiple-choice mode, even right after starting a picker; the
        // picker gets its items through the intent instead. Unknown ids return false earlier and
        // keep the mode.
        filesAdapter?.itemListener?.let { if (it.isMultipleChoice) it.setMultipleChoice(false) }
        return true
    }

    private fun pickFolder(picker: Class<out Activity>, items: ArrayList<FileItem>, requestCode: Int, buttonText: String? = null) {
        val intent = Intent(activity, picker)
        // onActivityResult reads the list back under this same key from the result intent, so the
        // picker has to return it.
        intent.putExtra(EXTRA_SOURCE_FILES, items as Serializable)
        // Only copy passes a button text; the other pickers get a null extra.
        intent.putExtra("EXTRA_BUTTON_TEXT", buttonText)
        startActivityForResult(intent, requestCode)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, or results with no data, are ignored for every request code.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == ADD_FILES_REQUEST) {
            // The !! means an OK result without the path list throws.
            FileActions.uploadFiles(data.getStringArrayListExtra(SelectLocalFilesActivity.EXTRA_FILE_PATHS)!!, currentPath)
            return
        }
        // Without a folder path, the move, copy or save is dropped silently.
        val destination = data.getStringExtra(EXTRA_FOLDER_PATH) ?: return
        val items = data.getSerializableExtra(EXTRA_SOURCE_FILES) as List<FileItem>
        when (requestCode) {
            // concatMapSingle moves the items one after another in list order, and lastOrError
            // completes only after the last one. A failure stops the chain: with three files where
            // the second fails, the third is never tried, and the error dialog shows.
            MOVE_REQUEST -> run(Observable.fromIterable(items).concatMapSingle { FileManager.getOperations().move(it, destination, false) }.lastOrError(),
                R.string.common__progress__moving, OperationType.MOVE)
            COPY_REQUEST -> run(Observable.fromIterable(items).concatMapSingle { FileManager.getOperations().copy(it, destination, false) }.lastOrError(),
                R.string.common__progress__copying, OperationType.COPY)
            // Each save starts its own download and subscription, so each file gets its own toast.
            SAVE_REQUEST -> items.forEach { save(it, destination) }
        }
    }

    private fun save(fileItem: FileItem, destination: String) {
        // The download is started first, then observed; only its error and completion signals are
        // used, and each item emitted in between is ignored.
        FileManager.getDownloader().download(fileItem, destination)
        disposables.add(FileManager.getDownloader().observeDownload(fileItem)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { AppUtils.showToast(R.string.common__error__download) },
                { AppUtils.showToast(R.string.files__save__completedMessage) }))
    }

    /** The name typed for a new or renamed item, or null with a message when it is empty or taken. */
    private fun checkName(name: String): String? {
        // The blank check uses the raw text, the duplicate check the trimmed text. For example, "
        // a  " is checked and returned as "a".
        val message = when {
            name.isBlank() -> R.string.common__error__empty__field
            filesAdapter.hasFileNamed(name.trim()) -> R.string.common__error__objectExists
            else -> return name.trim()
        }
        DialogUtils.factory.showMessageDialog(activity, getString(message))
        return null
    }

    private fun createFolder() {
        DialogUtils.factory.showRenameDialog(activity, "", positiveResId = R.string.common__action__ok,
            inputCallback = object : DialogUtils.InputCallback {
                override fun onInputSubmitted(inputText: String) {
                    val name = checkName(inputText) ?: return
                    // trimEnd prevents a double slash: "/docs/" gives "/docs/name" and "/" gives
                    // "/name".
                    val path = currentPath.trimEnd('/') + "/" + name
                    run(FileManager.getOperations().createDirectory(path, System.currentTimeMillis()), R.string.common__progress__pleaseWait, OperationType.CREATE_FOLDER)
                }
            })
    }

    private fun rename(fileItem: FileItem) {
        DialogUtils.factory.showRenameDialog(activity, fileItem.name,
            inputCallback = object : DialogUtils.InputCallback {
                override fun onInputSubmitted(inputText: String) {
                    // The match is compared before trimming, so "a " for a file named "a" goes on
                    // to checkName. That call trims it to "a", finds the name taken and shows the
                    // exists message.
                    if (inputText == fileItem.name) return
                    val name = checkName(inputText) ?: return
                    run(FileManager.getOperations().rename(fileItem, name), R.string.common__progress__renaming, OperationType.RENAME)
                }
            })
    }

    private fun delete(items: List<FileItem>) {
        DialogUtils.factory.showConfirmDialog(activity, getString(R.string.files__dialogConfirmDelete__file), null,
            R.string.common__action__delete, R.string.common__action__cancel, object : DialogUtils.DialogCallback {
                override fun onConfirm() {
                    // One item uses deleteFile and more use deleteMultiple; either way a single
                    // Single drives one progress dialog.
                    val single = if (items.size == 1) FileManager.getOperations().deleteFile(items[0]) else FileManager.getOperations().deleteMultiple(items)
                    run(single, R.string.common__progress__deleting, OperationType.DELETE)
                }

                override fun onCancel() {}
            })
    }

    private fun share(fileItem: FileItem) {
        // The callback gets the item returned by createLink, whose public link becomes both the
        // text and the one shared Uri.
        run(FileManager.getOperations().createLink(fileItem), R.string.common__progress__sharing, OperationType.COMMON) { shared ->
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, FileItemExtensionsKt.getPublicLink(shared))
            intent.putExtra(Intent.EXTRA_SUBJECT, shared.name)
            // If createShareIntent returns null, nothing is started.
            FileActions.createShareIntent(requireActivity(), intent, arrayListOf(Uri.parse(FileItemExtensionsKt.getPublicLink(shared))), FileActions.ShareType.ExtraText)
                ?.let { startActivity(it) }
        }
    }

    /** Downloads the file into the cache, then offers it to the apps that view its type. */
    private fun openWith(fileItem: FileItem) {
        // The success callback rebuilds the file path from this same cache directory and the item
        // name, so the download is expected at that spot.
        val cacheDir = FileCache.companion.getCacheDir(fileItem)
        FileManager.getDownloader().download(fileItem, cacheDir.absolutePath)
        // ignoreElements keeps only completion or error, so the dialog closes once the download
        // ends.
        disposables.add(FileManager.getDownloader().observeDownload(fileItem).ignoreElements()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(getString(R.string.common__progress__opening)) }
            .subscribe({
                dismissProgress()
                val file = java.io.File(cacheDir, fileItem.name)
                val intent = Intent(Intent.ACTION_VIEW)
                // Falls back to a file Uri when getFileUri returns null.
                intent.setDataAndType(FileActions.getFileUri(requireContext(), file) ?: Uri.fromFile(file), FileActions.getMimeType(file.name))
                // Lets the receiving app read the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    DialogUtils.factory.showMessageDialog(activity, getString(R.string.files__error__unsupportedFile))
                }
            }, {
                dismissProgress()
                AppUtils.showToast(R.string.common__error__download)
            }))
    }

    /** Downloads the files into the cache, then sends them to the app the user picks. */
    private fun export(items: List<FileItem>) {
        // All downloads start at once. concatMapCompletable then waits for each in list order, so
        // success fires after every file is done, and any failure ends in one toast.
        items.forEach { FileManager.getDownloader().download(it, FileCache.companion.getCacheDir(it).absolutePath) }
        disposables.add(Observable.fromIterable(items)
            .concatMapCompletable { FileManager.getDownloader().observeDownload(it).ignoreElements() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(getString(R.string.common__progress__opening)) }
            .subscribe({
                dismissProgress()
                // mapNotNull drops files without a Uri, so fewer files may be shared than were
                // selected.
                val uris = ArrayList(items.mapNotNull { FileActions.getFileUri(requireContext(), java.io.File(FileCache.companion.getCacheDir(it), it.name)) })
                val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                FileActions.createShareIntent(requireActivity(), intent, uris, FileActions.ShareType.ExtraStream)?.let { startActivity(it) }
            }, {
                dismissProgress()
                AppUtils.showToast(R.string.common__error__download)
            }))
    }

    /** Runs one operation with a progress dialog; a failure shows its message. */
    private fun run(single: Single<FileItem>, progressRes: Int, type: OperationType, onDone: (FileItem) -> Unit = {}) {
        // Both callbacks close the dialog first. The error message comes from ErrorMessageMapper
        // for the given type, or the default string when it returns null.
        disposables.add(single
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(getString(progressRes)) }
            .subscribe({
                dismissProgress()
                onDone(it)
            }, {
                dismissProgress()
                LogUtils.logErrorWithThrowable(TAG, "operation $type failed", it)
                val message = ErrorMessageMapper.getInstance().getErrorMessage(type, it)
                    ?: getString(R.string.common__error__default)
                DialogUtils.factory.showMessageDialog(activity, message)
            }))
    }

    private fun showProgress(message: String) {
        // Only the newest dialog is stored, so a new operation replaces the dialog on screen.
        dismissProgress()
        progressDialog = DialogUtils.factory.showProgressDialog(activity, message)
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
        // Clearing the field makes later calls do nothing.
        progressDialog = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissProgress()
        // clear disposes every subscription but keeps the container usable, so a recreated view
        // can add new ones.
        disposables.clear()
    }

    companion object {
        private const val TAG = "FilesHomeFrg"
        private const val EXTRA_SOURCE_FILES = "EXTRA_SOURCE_FILES"
        private const val EXTRA_FOLDER_PATH = "EXTRA_FOLDER_PATH"
        /**
         * These codes tell onActivityResult which picker answered; ADD_FILES_REQUEST is handled
         * before the folder-path check.
         */
        private const val MOVE_REQUEST = 1
        private const val COPY_REQUEST = 2
        private const val SAVE_REQUEST = 3
        private const val ADD_FILES_REQUEST = 4
        /**
         * The only items shown outside a selection; onPrepareOptionsMenu hides every other item
         * then.
         */
        private val FOLDER_ACTIONS = setOf(R.id.menu_search, R.id.menu_offline, R.id.menu_create_folder, R.id.menu_add_files, R.id.menu_add_media)
    }
}
