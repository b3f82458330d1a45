/*
 * A base dialog fragment that runs cloud file actions on a single FileItem and shows their
 * progress and errors: delete, share, unshare, rename, move, save to a local folder, open, stream,
 * and toggling offline availability. Most actions follow the same path. An optional confirmation
 * or input dialog leads to a FileManager Rx call observed on the main thread. A progress dialog
 * shows on subscribe and is dismissed on the result. The code logs the outcome, maps errors
 * through ErrorMessageMapper with a per-action fallback string, and reports back through a
 * completion lambda. Move and save first open a folder-picker activity, and onActivityResult
 * routes the chosen path to moveFiles or saveFiles. The fragment keeps two pieces of shared state:
 * one progress dialog at a time, and a CompositeDisposable that is cleared when the view is
 * destroyed.
 */
package com.evsatro.evsatro.ui.files.fragments.preview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.evsatro.evsatro.BaseDialogFragment
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.tool.b.PermissionsHandler
import com.evsatro.evsatro.tool.b.PermissionRequests
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.files.activity.SelectCloudFolderActivity
import com.evsatro.evsatro.ui.files.activity.SelectLocalFolderActivity
import com.evsatro.evsatro.ui.files.helper.ErrorMessageMapper
import com.evsatro.evsatro.ui.files.helper.ErrorMessageMapper.OperationType
import com.evsatro.evsatro.ui.files.helper.FileActions
import com.evsatro.evsatro.ui.files.helper.FileItemExtensionsKt
import com.evsatro.evsatro.ui.files.helper.FileCache
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.telkomsel.cloudmax.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.io.Serializable

open class BaseFilesPreviewFragment : BaseDialogFragment() {
    /**
     * The progress dialog currently on screen, or null when there is none. showProgress dismisses
     * any existing one before replacing it, so at most one is ever shown.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Only the save, open and stream subscriptions are added here. Clearing it in onDestroyView
     * cancels just those three. The other actions' subscriptions are not held.
     */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        super.onDestroyView()
        // The progress dialog is dismissed before the subscriptions are cleared, so no dialog
        // outlives the view. clear() disposes the held subscriptions and leaves the container
        // usable if the view is created again.
        dismissProgress()
        disposables.clear()
    }

    /**
     * Shows a confirmation first, and the delete runs only on confirm. On cancel nothing happens
     * and completion is never called.
     */
    protected fun deleteFile(fileItem: FileItem, completion: (success: Boolean, error: Throwable?) -> Unit) {
        DialogUtils.factory.showConfirmDialog(
            activity, getString(R.string.files__dialogConfirmDelete__file),
            null, R.string.common__action__delete, R.string.common__action__cancel,
            object : DialogUtils.DialogCallback {
                override fun onConfirm() {
                    FileManager.getOperations().deleteFile(fileItem)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showProgress(getString(R.string.common__progress__deleting)) }
                        .subscribe({
                            dismissProgress()
                            LogUtils.logDebug(TAG, "Delete> success. path= ${fileItem.path}")
                            completion(true, null)
                        }, {
                            dismissProgress()
                            LogUtils.logErrorWithThrowable(TAG, "Delete> error. path= ${fileItem.path}", it)

                            // The mapper can return null for errors it does not recognise. In that
                            // case the generic delete error string is shown instead.
                            val message = ErrorMessageMapper.getInstance()
                                .getErrorMessage(OperationType.DELETE, it)
                                ?: UiUtils.getString2(activity, R.string.common__error__delete)
                            showError(message)
                            completion(false, it)
                        })
                }

                override fun onCancel() {}
            })
    }

    protected fun shareFile(fileItem: FileItem, completion: (success: Boolean, shareFileItem: FileItem?, error: Throwable?) -> Unit) {
        // A null or empty public hash means the item has no public link yet, so one must be
        // created over the network. Otherwise the existing link is shared directly.
        if (fileItem.publicHash.isNullOrEmpty()) {
            if (!CloudApiClient.isNetworkAvailable()) {
                AppUtils.showToast(R.string.common__error__noInternetConnection)
                // When offline, only a toast is shown and completion is not called.
                return
            }

            FileManager.getOperations().createLink(fileItem)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress(getString(R.string.common__progress__sharing)) }
                .subscribe({
                    dismissProgress()
                    LogUtils.logDebug(TAG, "Share> success. path= ${fileItem.path}, hash= ${it.publicHash}")

                    // Creation can succeed and still yield no usable link. In that case no share
                    // sheet opens, and completion gets false with a null error, which tells it
                    // apart from a failed request.
                    if (FileItemExtensionsKt.getPublicLink(it).isNullOrEmpty()) {
                        completion(false, null, null)
                        return@subscribe
                    }
                    sendShareIntent(it)
                    completion(true, it, null)
                }, {
                    dismissProgress()
                    LogUtils.logErrorWithThrowable(TAG, "Share> error. path= ${fileItem.path}", it)

                    val message = ErrorMessageMapper.getInstance()
                        .getErrorMessage(OperationType.COMMON, it)
                        ?: UiUtils.getString2(activity, R.string.photos__error__share)
                    showError(message)
                    completion(false, null, it)
                })
        } else {
            // On this path completion runs before the share sheet is started, which is the reverse
            // of the order used after creating a new link.
            completion(true, fileItem, null)
            sendShareIntent(fileItem)
        }


    }

    /**
     * Builds an ACTION_SEND intent with the public link as text and the file name as subject. It
     * also passes the same link, parsed as a Uri, as the single entry of the file list. The MIME
     * type is derived from the link string.
     */
    private fun sendShareIntent(fileItem: FileItem) {
        LogUtils.logDebug(TAG, "Share> success. path= ${fileItem.path}, hash= ${fileItem.publicHash}")

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, FileItemExtensionsKt.getPublicLink(fileItem))
        intent.putExtra(Intent.EXTRA_SUBJECT, fileItem.name)

        try {
            val files = arrayListOf<Uri>()
            val fileUri = Uri.parse(FileItemExtensionsKt.getPublicLink(fileItem))
            if (fileUri != null) {
                files.add(fileUri)
                intent.type = FileActions.getMimeType(fileUri.toString())
            }


            // This needs the fragment to be attached, because the share helper takes a non-null
            // Activity.
            val userActivity: Activity = activity!!
            // createShareIntent may return null, and then nothing is started.
            FileActions.createShareIntent(userActivity, intent, files, FileActions.ShareType.ExtraText)
                ?.let { startActivity(it) }
        } catch (ex: ActivityNotFoundException) {
            // Reached when no installed app can handle the share intent.
            DialogUtils.factory.showMessageDialog(activity, getString(R.string.files__error__unsupportedFile))
        }
    }

    /**
     * The confirmation text is the delete-link label followed by the item name in quotes and a
     * question mark. For an item named report.pdf it ends with "report.pdf"?. Cancelling does
     * nothing and skips completion.
     */
    protected fun deleteLink(fileItem: FileItem, completion: (success: Boolean, removedLinkFile: FileItem?, error: Throwable?) -> Unit) {
        val message = "${getString(R.string.common__action__deleteLink)} \"${fileItem.name}\"?"
        DialogUtils.factory.showConfirmDialog(
            activity, message, null, R.string.common__action__delete,
            R.string.common__action__cancel, object : DialogUtils.DialogCallback {
            override fun onConfirm() {
                FileManager.getOperations().deleteLink(fileItem)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { showProgress(getString(R.string.common__action__unshare)) }
                    .subscribe({
                        dismissProgress()
                        LogUtils.logDebug(TAG, "Unshare> success. path= ${fileItem.path}")
                        // The item passed to completion is the one emitted by deleteLink, not the
                        // original fileItem.
                        completion(true, it, null)
                    }, {
                        dismissProgress()
                        LogUtils.logErrorWithThrowable(TAG, "Unshare> error. path= ${fileItem.path}", it)

                        val msg = ErrorMessageMapper.getInstance()
                            .getErrorMessage(OperationType.COMMON, it)
                            ?: UiUtils.getString2(activity, R.string.common__error__default)
                        showError(msg)
                        completion(false, null, it)
                    })
            }

            override fun onCancel() {}
        })
    }

    /**
     * Opens a rename dialog prefilled with the current name. The new name is applied only after it
     * is submitted.
     */
    protected fun renameFile(fileItem: FileItem, completion: (success: Boolean, renamedFile: FileItem?, error: Throwable?) -> Unit) {
        DialogUtils.factory.showRenameDialog(activity, fileItem.name,
            inputCallback = object : DialogUtils.InputCallback {
                override fun onInputSubmitted(name: String) {
                    // An empty name, or one equal to the current name, is ignored without calling
                    // completion. For example, submitting "a.txt" for a file already named "a.txt"
                    // does nothing.
                    if (name.isNotEmpty() && fileItem.name != name) {
                        FileManager.getOperations().rename(fileItem, name)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe { showProgress(getString(R.string.common__progress__renaming)) }
                            .subscribe({
                                dismissProgress()
                                LogUtils.logDebug(TAG, "Rename> success. path= ${fileItem.path}, name= ${it.name}")
                                completion(true, it, null)
                            }, {
                                dismissProgress()
                                LogUtils.logErrorWithThrowable(TAG, "Rename> error. path= ${fileItem.path}", it)

                                val message = ErrorMessageMapper.getInstance()
                                    .getErrorMessage(OperationType.RENAME, it)
                                    ?: UiUtils.getString2(activity, R.string.common__error__renamingError)
                                showError(message)
                                completion(false, null, it)
                            })
                    }
                }
            })
    }

    /**
     * Opens the cloud folder picker with the item wrapped in a one-element list. The result comes
     * back through onActivityResult under MOVE_FILE_REQUEST, which reads the list from the
     * returned extras.
     */
    protected fun selectCloudFolder(fileItem: FileItem) {
        val files: List<FileItem> = listOf(fileItem)
        val intent = Intent(activity, SelectCloudFolderActivity::class.java)
        // putExtra needs a Serializable, so the list is cast. The cast relies on the runtime list
        // class implementing Serializable.
        intent.putExtra(EXTRA_SOURCE_FILES, files as Serializable)
        startActivityForResult(intent, MOVE_FILE_REQUEST)
    }

    /**
     * A hook that runs only after a successful move, with the destination path. It does nothing by
     * default and subclasses override it.
     */
    protected open fun onDestinationChosen(fileItem: FileItem, destination: String) {}

    /**
     * A null or empty destination returns silently. A list of any size other than one throws. For
     * example, two items give "Move action accept one item! Size= 2".
     */
    private fun moveFiles(destination: String?, list: List<FileItem>) {
        if (destination.isNullOrEmpty()) return
        if (list.size != 1) throw RuntimeException("Move action accept one item! Size= ${list.size}")

        val fileItem = list.first()
        FileManager.getOperations().move(fileItem, destination, false)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(getString(R.string.common__progress__moving)) }
            .subscribe({
                dismissProgress()
                LogUtils.logDebug(TAG, "Move> success. src= ${fileItem.path}, destination= $destination")
                onDestinationChosen(fileItem, destination)
            }, {
                dismissProgress()
                LogUtils.logErrorWithThrowable(TAG, "Move> error. path= ${fileItem.path}", it)

                val message = ErrorMessageMapper.getInstance()
                    .getErrorMessage(OperationType.MOVE, it)
                    ?: UiUtils.getString2(activity, R.string.common__error__default)
                // On failure only the error dialog is shown, and onDestinationChosen is not
                // called.
                showError(message)
            })
    }

    /**
     * Storage permission is requested before the local folder picker opens, and the picker is
     * started only if permission is granted. The denial message is formatted with the app name.
     */
    protected fun chooseLocalFolder(fileItem: FileItem) {
        PermissionRequests.requestStoragePermissionWithMessage(
            activity, this, object : PermissionsHandler.ResultCallback {
                override fun onPermissionsReqResult(granted: Boolean, permissions: Array<out String>) {
                    if (granted) {
                        // An ArrayList is used so the extra is a Serializable list.
                        // onActivityResult reads it back under SAVE_FILE_REQUEST.
                        val files = arrayListOf(fileItem)
                        val intent = Intent(activity, SelectLocalFolderActivity::class.java)
                        intent.putExtra(EXTRA_SOURCE_FILES, files as Serializable)
                        startActivityForResult(intent, SAVE_FILE_REQUEST)
                    }
                }
            }, false,
            String.format(
                getString(R.string.permissions__denied__saveOnSd),
                getString(R.string.app__name)
            )
        )
    }

    /**
     * Starts the download of the single item into the chosen folder, then observes that item's
     * download. On completion or error it dismisses progress and shows a toast. The destination
     * and size checks work the same way as in moveFiles.
     */
    private fun saveFiles(destination: String?, list: List<FileItem>) {
        if (destination.isNullOrEmpty()) return
        if (list.size != 1) throw RuntimeException("Save action accept one item! Size= ${list.size}")

        val fileItem = list.first()
        FileManager.getDownloader().download(fileItem, destination)
        FileManager.getDownloader().observeDownload(fileItem)
            .doOnSubscribe { showProgress(fileItem.name) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    dismissProgress()
                    LogUtils.logErrorWithThrowable(TAG, "Save> error. path= ${fileItem.path}", it)
                    AppUtils.showToast(R.string.common__error__download)
                },
                onComplete = {
                    dismissProgress()
                    LogUtils.logDebug(TAG, "Save> success. src= ${fileItem.path}, destination= $destination")
                    AppUtils.showToast(R.string.files__save__completedMessage)
                }
            )
            .addTo(disposables)
    }


    /**
     * Uses the cached copy when one exists. Otherwise the item is downloaded into its cache folder
     * and opened once the download completes.
     */
    protected fun openFile(fileItem: FileItem) {
        val file = FileCache.companion.getCachedFile(fileItem)
        if (file != null) {
            viewFile(fileItem, file)
        } else {
            val cacheFolder = FileCache.companion.getCacheDir(fileItem)
            FileManager.getDownloader().download(fileItem, cacheFolder.absolutePath)
            FileManager.getDownloader().observeDownload(fileItem)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress(getString(R.string.common__progress__opening)) }
                .subscribeBy(
                    onError = {
                        dismissProgress()
                        LogUtils.logErrorWithThrowable(TAG, "Open> error. path= ${fileItem.path}", it)
                        AppUtils.showToast(R.string.common__error__download)
                    },
                    onComplete = {
                        dismissProgress()
                        LogUtils.logDebug(TAG, "Open> success. src= ${fileItem.path}, destination= ${cacheFolder.absolutePath}")
                        viewFile(fileItem, null)
                    }
                )
                .addTo(disposables)
        }
    }

    /**
     * Falls back to getLocalFile when no file is given. If both are null, nothing happens and the
     * user sees nothing.
     */
    private fun viewFile(fileItem: FileItem, file: File?) {
        val file = file ?: FileItemExtensionsKt.getLocalFile(fileItem)
        file?.let {
            val intent = Intent(Intent.ACTION_VIEW)
            // FileActions supplies a shareable Uri. If it returns null, the raw absolute path is
            // parsed as a Uri instead.
            val fileUri: Uri? = FileActions.getFileUri(requireActivity(), it)
            intent.setDataAndType(
                fileUri ?: Uri.parse(it.absolutePath),
                fileItem.mimeType
            )
            // This flag lets the receiving viewer read a content Uri it does not own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                DialogUtils.factory.showMessageDialog(activity, getString(R.string.files__error__unsupportedFile))
            }
        }
    }


    /**
     * Prefers a local copy of the item. Otherwise it asks the server for a stream URL and hands
     * that URL to a viewer app along with the item's MIME type.
     */
    protected fun streamFile(fileItem: FileItem) {
        val file = FileItemExtensionsKt.getLocalFile(fileItem)
        if (file != null) {
            LogUtils.logDebug(TAG, "Stream> success with cached file. src= ${fileItem.path}, mimeType= ${fileItem.mimeType}")

            viewFile(fileItem, file)
        } else {
            FileManager.getOperations().getStreamLink(fileItem)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress(getString(R.string.common__progress__opening)) }
                .subscribe({
                    dismissProgress()
                    // An empty or null URL only dismisses the progress, and nothing opens.
                    if (!it.isNullOrEmpty()) {
                        LogUtils.logDebug(TAG, "Stream> success. src= ${fileItem.path}, url= $it, mimeType= ${fileItem.mimeType}")

                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(Uri.parse(it), fileItem.mimeType)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            startActivity(intent)
                        } catch (ex: ActivityNotFoundException) {
                            DialogUtils.factory.showMessageDialog(activity, getString(R.string.files__error__unsupportedFile))
                        }
                    }
                }, {
                    dismissProgress()
                    LogUtils.logErrorWithThrowable(TAG, "Stream> error. path= ${fileItem.path}", it)

                    val message = ErrorMessageMapper.getInstance().getErrorMessage(OperationType.COMMON, it)
                        ?: UiUtils.getString2(activity, R.string.common__error__default)
                    // Unlike the other actions, stream errors are shown as a toast rather than a
                    // dialog.
                    AppUtils.showToastText(message)
                })
                .addTo(disposables)
        }
    }


    /**
     * Needs network access. It acts only when the status is UNAVAILABLE, so calls in any other
     * state are ignored silently.
     */
    protected fun makeAvailableOffline(fileItem: FileItem) {
        if (!CloudApiClient.isNetworkAvailable()) {
            AppUtils.showToast(R.string.common__error__noInternetConnection)
            return
        }

        if (fileItem.offlineStatus == FileItem.OfflineStatus.UNAVAILABLE) {
            FileManager.offline.makeAvailableOffline(fileItem)
        }
    }

    /**
     * Needs network access. It removes the offline copy only when the status is AVAILABLE, and
     * every other state is ignored.
     */
    protected fun removeOffline(fileItem: FileItem) {
        if (!CloudApiClient.isNetworkAvailable()) {
            AppUtils.showToast(R.string.common__error__noInternetConnection)
            return
        }

        if (fileItem.offlineStatus == FileItem.OfflineStatus.AVAILABLE) {
            FileManager.offline.removeOffline(fileItem)
        }
    }

    protected fun showProgress(message: String?) {
        // Dismissing first means repeated calls replace the dialog instead of stacking new ones.
        dismissProgress()
        progressDialog = DialogUtils.factory.showProgressDialog(activity, message)
    }

    protected fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    protected fun showError(message: String) {
        val activity = activity
        // With no activity, or with the fragment detached, the error is only logged and no dialog
        // is shown.
        if (activity == null || isDetached) {
            LogUtils.logWarning(TAG, "DisplayError> break. Context null or fragment detached!")
            return
        }

        DialogUtils.factory.showMessageDialog(activity, message)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed picker results are dropped, so neither move nor save runs.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            MOVE_FILE_REQUEST -> {
                // as? yields null when the path is missing or is not a String, and moveFiles then
                // returns early.
                val folderPath = data?.extras?.get(EXTRA_FOLDER_PATH) as? String
                val list = data?.extras?.get(EXTRA_SOURCE_FILES)
                moveFiles(folderPath, list as List<FileItem>)
            }
            SAVE_FILE_REQUEST -> {
                val folderPath = data?.extras?.get(EXTRA_FOLDER_PATH) as? String
                val list = data?.extras?.get(EXTRA_SOURCE_FILES)
                // The source list is the one the picker sent back under EXTRA_SOURCE_FILES, not
                // the list originally put into the launch intent.
                saveFiles(folderPath, list as List<FileItem>)
            }
        }
    }

    companion object {
        private const val TAG = "BaseFilesPreviewFrg"
        private const val EXTRA_SOURCE_FILES = "EXTRA_SOURCE_FILES"
        private const val EXTRA_FOLDER_PATH = "EXTRA_FOLDER_PATH"
        /**
         * These request codes tell the cloud-folder move result apart from the local-folder save
         * result in onActivityResult.
         */
        private const val MOVE_FILE_REQUEST = 1
        private const val SAVE_FILE_REQUEST = 2
    }
}
