/*
 * Gathers file helpers for the files screen: starting and reporting uploads, preparing the file
 * session from stored credentials, building share and view intents, asking the system for storage
 * space, and turning file items into icons. Uploads go through the shared uploader from
 * FileManager. uploadFiles subscribes to the uploader's sorted queue, and when the queue drains or
 * errors, showUploadResult posts a notification. Its large icon is either the loaded local image
 * or a bitmap drawn from the item's icon resource. The only mutable state is the upload
 * subscription, so a new upload batch replaces the tracking of the previous one.
 */
package com.evsatro.evsatro.ui.files.helper

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.os.storage.StorageManager
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.app.core.AppContext as Tools
import com.ApiConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.notifications.NotificationHelper
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.tool.AppUtils2
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore as Prefs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.FileItem.IconType
import com.telkomsel.cloudmax.R
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.io.FileNotFoundException

object FileActions  {

    /** The object itself, for Java callers. */
    @JvmField
    val instance = this

    /**
     * Subscription to the uploader's sorted-file stream. uploadFiles disposes any previous one
     * before subscribing, so only the newest batch gets a result notification, and each terminal
     * callback disposes it again.
     */
    private var disposable: Disposable? = null


    /**
     * Chooses which intent extra carries the shared Uris. ExtraText sends the first Uri as a
     * string, and ExtraStream sends Uri objects, as a list when there is more than one (see
     * createShareIntent).
     */
    enum class ShareType(private val extraKey: String) {
        ExtraText(Intent.EXTRA_TEXT),
        ExtraStream(Intent.EXTRA_STREAM);

        fun getExtraKey(): String {
            return extraKey
        }
    }


    /**
     * Only a null token counts as logged out; an empty token does not redirect. When it fires,
     * MainActivity is started and the calling activity is finished, so it drops off the back
     * stack.
     */
    fun redirectIfNotLoggedIn(activity: Activity) {
        val pref = Prefs.getInstance(activity)
        if (pref.authToken == null) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }
    }


    /**
     * Enqueues every path for upload into dirPath with UPDATE overwrite mode, then watches the
     * uploader queue to post one summary notification. A path that raises FileNotFoundException is
     * counted as not found and skipped. Any other exception from enqueueFile stops the loop and
     * leaves the method.
     */
    fun uploadFiles(files: java.util.ArrayList<String>, dirPath: String) {
        val size = files.size
        var successCount = 0

        val message = Tools.getContext().resources
                .getString(R.string.files__fileSent__message)
        // The confirmation dialog is shown before enqueuing. Dismissing it finishes every activity
        // in the task affinity of whichever activity is current at that moment.
        val messageDialog = DialogUtils.factory.showMessageDialog(App.getInstance().currentActivity,
                message)
        messageDialog?.setOnDismissListener {
            val act = App.getInstance().currentActivity
            act.finishAffinity()
        }

        var errors = false
        var notFound = 0
        for (path in files) {
            try {
                FileManager.getUploader().enqueueFile(path, dirPath,
                        FileUploader.OverwriteMode.UPDATE)
            } catch (e: FileNotFoundException) {
                errors = true
                notFound++
            }
        }
        val context = App.getInstance().applicationContext
        if (context != null) {
            // One missing file in a one-file batch gets the single-file message; any missing file
            // in a larger batch gets the plural one.
            if (errors && files.size == 1) {
                AppUtils.showToast(R.string.files__error__fileNotFound)
            } else if (errors) {
                AppUtils.showToast(R.string.files__error__someFilesNotFound)
            }
        }

        // These locals are captured by the callbacks below. allItems keeps the first queue
        // snapshot, latestItems the most recent one, and lastItem the last entry seen, which names
        // the file in the notification.
        var lastItem: FileItem? = null
        var allItems: List<FileItem>? = null
        var latestItems: List<FileItem>? = allItems

        disposable?.dispose()

        disposable = FileManager.getUploader().observeSortedFiles()
                .subscribeBy(onError = {
                    Log.d("uploadFiles", "onError")
                    disposable?.dispose()

                    if (allItems != null && latestItems != null) {
                        // Progress is inferred from how far the queue shrank. A first snapshot of
                        // 5 and a latest of 2 give successCount 3, so with 6 files requested the
                        // notification reports 3 failed and 3 sent.
                        successCount = allItems!!.size - latestItems!!.size
                    }
                    showUploadResult(lastItem,
                            R.string.files__notification__uploadFailed__file,
                            size - successCount, successCount)
                },
                        onComplete = {
                            Log.d("uploadFiles", "onComplete")
                            disposable?.dispose()
                        },
                        onNext = { items ->
                            Log.d("uploadFiles", "onNext: ${items.size}")
                            if (items.isEmpty()) {
                                // An empty snapshot is treated as the batch having finished, and
                                // only files that were never enqueued count as failed: 4 files
                                // with 1 not found passes failed 1 and success 3. If the very
                                // first snapshot is empty, lastItem is still null and
                                // showUploadResult posts nothing.
                                disposable?.dispose()
                                showUploadResult(lastItem,
                                        R.string.files__notification__uploadSuccess__file,
                                        notFound, size - notFound)
                                return@subscribeBy
                            }
                            if (allItems == null) {
                                // Only the first snapshot is kept, as the baseline for the
                                // error-path count.
                                allItems = items
                            }
                            latestItems = items

                            lastItem = items.last()
                        })
    }


    /**
     * Reads the base URL, token and user id. It returns false without touching FileManager if the
     * URL or token is null or empty, or the id is missing or not positive. Otherwise it prepares
     * the session with them plus the user agent and device id, and returns true.
     */
    @JvmStatic
    fun initSessionIfCredentialsPresent(): Boolean {
        val baseUrl = ApiConfig.getBaseUrl()
        val prefs = Prefs.getInstance(ConnectionManager.getContext())
        val token = prefs.authToken
        val uid = prefs.profileUserId

        if (baseUrl.isNullOrEmpty() || token.isNullOrEmpty() || uid == null || uid <= 0) {
            return false
        }

        FileManager.getInstance().prepare(baseUrl, token, uid.toString(), Tools.appUserAgent(),
                AppUtils2.getDeviceId(true))
        return true
    }

    /**
     * Takes the text after the last dot as the extension, so "photo.jpg" looks up "jpg". "README"
     * has no dot, so substringAfterLast returns the whole string, the comparison fails and no
     * lookup happens. Any unknown or missing type falls back to "text/plain".
     */
    fun getMimeType(url: String): String {
        val extension = url.substringAfterLast('.')
        val mimeType = if (extension != url) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } else {
            null
        }
        return if (mimeType.isNullOrEmpty())
            "text/plain"
        else
            mimeType
    }

    fun isExistingDirectory(dirPath: String): Boolean {
        val dir = File(dirPath)
        return dir.exists() && dir.isDirectory
    }

    /**
     * Names over 20 characters are cut to their first 14 and last 3 characters, which are passed
     * to the long-title format string; a 25-character name keeps indices 0–13 and 22–24. Names of
     * 20 or fewer are returned unchanged.
     */
    fun shortenFolderTitle(context: Context, name: String): String {
        return if (name.length > 20)
            String.format(context.getString(R.string.files__currentFolderWidget__title__format_long),
                    name.substring(0, 14),
                    name.substring(name.length - 3, name.length))
        else
            name
    }


    fun createDirectory(dirPath: String) : Boolean {
        val dir = File(dirPath)
        // An existing directory counts as created; mkdirs alone returns false for it.
        return dir.isDirectory || dir.mkdirs()
    }


    /**
     * Glide target that posts the upload notification once the local image is decoded, using the
     * bitmap as the large icon. It carries the prebuilt title, text and tap intent.
     */
    private class NotificationImageTarget(
            private val title: String,
            private val message: String,
            private val context: Context,
            private val intent: Intent
    ) : CustomTarget<Bitmap>() {

        /**
         * Set by showUploadResult to the item's type icon. When it is null, a failed load posts no
         * notification at all.
         */
        var fallbackIcon: Bitmap? = null

        override fun onResourceReady(loadedImage: Bitmap, transition: Transition<in Bitmap>?) {
            NotificationHelper.showNotification(10, "files",
                    title, message, R.drawable.ic_notification,
                    PendingIntent.getActivity(context, 10, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
                    NotificationHelper.scaleToLargeIcon(loadedImage))
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            val icon = fallbackIcon ?: return
            NotificationHelper.showNotification(10, "files",
                    title, message, R.drawable.ic_notification,
                    PendingIntent.getActivity(context, 10, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
                    NotificationHelper.scaleToLargeIcon(icon))
        }

        /**
         * The loaded bitmap is handed straight to the notification and not kept here, so there is
         * nothing to release when Glide clears the target.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }


    /**
     * Maps a local file to a content Uri under the fixed FileProvider authority, so other apps can
     * be granted read access. Returns null when the provider rejects the file.
     */
    fun getFileUri(context: Context, file: File): Uri? {
        var uri: Uri? = null
        try {
            uri = FileProvider.getUriForFile(context, "com.telkomsel.cloudmax.provider", file)
        } catch (e: IllegalArgumentException) {
            // the file lies outside the provider's configured paths
        }
        return uri
    }


    /**
     * Returns null when no activity accepts sendIntent; otherwise it builds a chooser that leaves
     * out activities from the hard-coded package. On the older path the first Uri is read for
     * every target built, so uris must then hold at least one entry.
     */
    fun createShareIntent(context: Context, sendIntent: Intent, uris: java.util.ArrayList<Uri>,
            shareType: ShareType, title: String? = null): Intent? {

        val pm: PackageManager = context.packageManager
        val resolveInfoList = pm.queryIntentActivities(sendIntent, 0)

        val size = resolveInfoList.size
        if (size == 0) {
            return null
        }

        // Above API 28 the system chooser is used as it is, and matching components are passed
        // through EXTRA_EXCLUDE_COMPONENTS instead of filtering the list by hand.
        if (Build.VERSION.SDK_INT > 28) {
            val openInChooser = Intent.createChooser(sendIntent, null)
            for (info in resolveInfoList) {
                val packageName = info.activityInfo.packageName
                if ("com.telkomsel.cloudmax" == packageName) {
                    val componentName = info.activityInfo.name
                    val cn = ComponentName(packageName, componentName)
                    openInChooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf<Parcelable>(cn))
                }
            }
            return openInChooser

        } else {
            val extraKey = shareType.getExtraKey()
            val filteredIntents = ArrayList<Intent>(size)

            for (i in 0 until size) {
                val resolveInfo = resolveInfoList[i]

                val packageName = resolveInfo.activityInfo.packageName
                if ("com.telkomsel.cloudmax" == packageName) {
                    continue
                }

                // On API 28 and below, each remaining target gets its own LabeledIntent with its
                // label and icon and an explicit component. The send action and type are copied
                // from sendIntent.
                val sequence = resolveInfo.loadLabel(pm)
                val iconResource = resolveInfo.iconResource
                val intent = LabeledIntent(packageName, sequence, iconResource) //пакет targetApp
                intent.setAction(sendIntent.action)
                intent.setPackage(packageName)
                intent.setComponent(ComponentName(packageName, resolveInfo.activityInfo.name))
                intent.setType(sendIntent.type)

                // Several streams go out as a Uri list. A text share sends only the first Uri as a
                // string, and a single stream sends the first Uri itself.
                if (shareType == ShareType.ExtraStream && uris.size > 1) {
                    intent.putParcelableArrayListExtra(extraKey, uris)
                } else {
                    if (ShareType.ExtraText == shareType) {
                        intent.putExtra(extraKey, uris[0].toString())
                    } else {
                        intent.putExtra(extraKey, uris[0])
                    }
                }
                // Grants the receiving app read access to the content Uris placed in the extras.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                filteredIntents.add(intent)
            }
            // Above API 22 the chooser wraps an empty intent and shows the labeled intents as
            // initial entries. On 22 and below the first labeled intent becomes the chooser target
            // and is removed from the list, so it is not offered twice.
            val chooserIntent = if (Build.VERSION.SDK_INT > 22) Intent() else filteredIntents.removeAt(0)

            val openInChooser = Intent.createChooser(chooserIntent, title)
            if (filteredIntents.size > 0) {
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, filteredIntents.toTypedArray())
            }

            return openInChooser
        }
    }

    /**
     * Answers whether any installed activity resolves ACTION_VIEW for a file Uri of the item's
     * path with its MIME type; nothing is started.
     */
    fun canViewFile(item: FileItem, context: Context): Boolean {
        val file = File(item.path)
        val testIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(Uri.fromFile(file), item.mimeType)
        }

        return context.packageManager.queryIntentActivities(testIntent, 0).size > 0
    }


    /**
     * From API 26 it opens the system screen for freeing space, asking for size bytes, and the
     * result comes back to the activity under requestCode; a null activity then does nothing.
     * Older versions only show the low-storage message.
     */
    fun requestManageStorage(activity: Activity?, size: Long, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val storageIntent = Intent(StorageManager.ACTION_MANAGE_STORAGE)
            storageIntent.putExtra(StorageManager.EXTRA_REQUESTED_BYTES, size)
            if (activity != null) {
                val moveCode = requestCode
                activity.startActivityForResult(storageIntent, moveCode)
            }
        } else {
            DialogUtils.factory.showMessageDialog(activity,
                    activity?.getString(R.string.files__error__lowStorageSpacePreDownload))
        }
    }


    /**
     * Posts nothing when item is null. The title formats the item's name into titleSesId, and the
     * body string receives success and the total, e.g. 3 and 4 for failed 1 and success 3. The
     * failure line is appended only when failed is above zero.
     */
    private fun showUploadResult(item: FileItem?, titleSesId: Int, failed: Int, success: Int) {
        item ?: return
        val context = App.getInstance().applicationContext
        val total = failed + success
        val title = String.format(context.resources.getString(titleSesId), item.name)
        var text = context.resources.getString(R.string.files__notification__uploadSuccess__files)
        text = String.format(text, success, total)
        if (failed > 0) {
            var errorText = context.resources.getString(R.string.files__notification__uploadFailed__files)
            errorText = String.format(errorText, failed)
            text += "\n$errorText"
        }

        // Tapping the notification opens MainActivity, and CLEAR_TOP removes any activities above
        // an existing instance.
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        // With a local copy, Glide decodes it for the large icon and falls back to the type icon
        // if decoding fails; without one, the type icon is used straight away. Every branch uses
        // notification id 10 and request code 10, and FLAG_UPDATE_CURRENT makes a repeated pending
        // intent take the newest extras.
        val localPath = item.localPath
        if (!localPath.isNullOrEmpty()) {
            val fileUri = Uri.fromFile(File(localPath))

            val reqLoadBuilder = Glide.with(context).asBitmap()
            reqLoadBuilder.load(fileUri.toString())
                .into(NotificationImageTarget(title, text, context, intent).apply {
                    fallbackIcon = getIconBitmap(item)
                })

        } else {
            NotificationHelper.showNotification(10, "files",
                    title, text, R.drawable.ic_notification, PendingIntent.getActivity(context, 10,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
                    NotificationHelper.scaleToLargeIcon(getIconBitmap(item)))
        }
    }


    /**
     * Renders the item's type icon from the application resources.
     */
    private fun getIconBitmap(item: FileItem): Bitmap {
        val context = App.getInstance()
        val res = context.resources
        return drawableToBitmap(res, getIconResource(item))
    }

    /**
     * A BitmapDrawable yields its own bitmap. Any other drawable, such as a vector, is drawn into
     * a new ARGB_8888 bitmap of its intrinsic size.
     */
    private fun drawableToBitmap(resources: Resources, drawableResId: Int): Bitmap {
        val drawable = resources.getDrawable(drawableResId)
        val bitmap = if (drawable is BitmapDrawable) {
            drawable.bitmap
        } else {
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            val conf = Bitmap.Config.ARGB_8888

            val img = Bitmap.createBitmap(width, height, conf)
            val canvas = Canvas(img)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            img
        }
        return bitmap
    }

    /**
     * Maps the item's icon type to a list drawable; any type not listed gets the default icon.
     */
    fun getIconResource(fileItem: FileItem): Int {
        return when (fileItem.iconType) {
            IconType.FOLDER -> R.drawable.icon_list_folder
            IconType.IMAGE -> R.drawable.icon_list_image
            IconType.VIDEO -> R.drawable.icon_list_video
            IconType.AUDIO -> R.drawable.icon_list_audio
            IconType.ARCHIVE -> R.drawable.icon_list_archive
            IconType.DOCUMENT -> R.drawable.icon_list_document
            IconType.DOCUMENT_TEXT -> R.drawable.icon_list_document_text
            IconType.DOCUMENT_OFFICE -> R.drawable.icon_list_document_office
            IconType.EBOOK -> R.drawable.icon_list_ebook
            IconType.EBOOK_ADOBE -> R.drawable.icon_list_ebook_pdf
            IconType.SPREADSHEET -> R.drawable.icon_list_spreadsheet
            IconType.SPREADSHEET_OFFICE -> R.drawable.icon_list_spreadsheet_office
            IconType.PRESENTATION -> R.drawable.icon_list_presentation
            IconType.PRESENTATION_OFFICE -> R.drawable.icon_list_presentation_office
            IconType.APPLICATION -> R.drawable.icon_list_application
            else -> R.drawable.icon_list_default
        }
    }
}
