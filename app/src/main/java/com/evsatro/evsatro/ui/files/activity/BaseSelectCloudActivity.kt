/*
 * Lets the user pick cloud files or a folder through the hosted BaseFilesSelectFrg, then returns
 * that choice to the caller as an activity result. onCreate reads the source files and button text
 * from the intent extras, and initViews wires the toolbar, confirm and cancel buttons to the
 * fragment. confirmSelection builds the result: for ACTION_GET_CONTENT it downloads the selection
 * first and returns URIs with read permission, and otherwise it returns paths or the folder path
 * as extras. The locked and needsVerify flags are shared by onCreate, onPause, onResume and
 * onActivityResult, and gate the screen behind a PIN or fingerprint check.
 */
package com.evsatro.evsatro.ui.files.activity

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.evsatro.evsatro.BaseActivity
import com.telkomsel.cloudmax.R.id as ViewIds
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.files.fragments.BaseFilesSelectFrg
import com.evsatro.evsatro.ui.files.helper.FileActions
import com.evsatro.evsatro.ui.settings.security.VerifyActivity
import com.evsatro.evsatro.ui.utils.ViewItem
import com.evsatro.evsatro.ui.view.FontButton
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.jakewharton.rxbinding2.view.RxView
import com.telkomsel.cloudmax.R
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.Serializable
import java.net.UnknownHostException

open class BaseSelectCloudActivity : BaseActivity() {
    private val tag: String = "BaseSelectCloudActivity"
    /**
     * Holds the click and download subscriptions. confirmSelection clears it before a download,
     * and onDestroy disposes it.
     */
    private val disposables = CompositeDisposable()
    lateinit var toolbar: Toolbar
    protected lateinit var selectFrg: BaseFilesSelectFrg
    /**
     * True when a PIN or fingerprint is configured for this launch. While set, leaving the screen
     * calls finishAffinity and ends the whole task, not just this activity.
     */
    private var locked = false
    /**
     * Set together with locked so that onResume starts VerifyActivity once. onPause clears it, so
     * any later pause while locked ends the task.
     */
    private var needsVerify = false
    /**
     * Only echoed back unchanged in the non-GET_CONTENT result.
     */
    private var sourceFiles: java.util.ArrayList<FileItem>? = null
    private var buttonText: String? = null
    var progressDialog: AlertDialog? = null


    open val defaultTitle: String?
        get() = null

    open fun getDefaultButtonText(): String? {
        return null
    }

    open val isFolderMode: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the check happens before any layout is set.
        FileActions.redirectIfNotLoggedIn(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files_cloud_select)
        sourceFiles = intent.extras?.getSerializable("EXTRA_SOURCE_FILES") as? java.util.ArrayList<FileItem>
        buttonText = intent.extras?.get("EXTRA_BUTTON_TEXT") as? String
        initViews()
        // On recreation, locked is restored and needsVerify stays false, so verification is not
        // requested again. On a fresh launch, the lock is checked only when the intent has an
        // action.
        if (savedInstanceState != null) {
            locked = savedInstanceState.getBoolean("locked")
        } else {
            if (intent.action != null) {
                checkSecurityLock(intent)
            }
        }
    }

    /**
     * Also called from onNewIntent. It locks when a PIN or fingerprint exists and schedules
     * verification for the next onResume.
     */
    open fun checkSecurityLock(intent: Intent?) {
        locked = hasSecurityPin()
        needsVerify = locked

    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onBackPressed() {
        // While locked, pressing back at the root path "/" ends the task. Otherwise the fragment
        // first gets the chance to consume the back press.
        if (locked) {
            if (selectFrg.getCurrentPath() == "/") {
                finishAffinity()
                return
            }
        }
        if (selectFrg.handleBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun applyToolbar(item: ViewItem?, locked: Boolean) {
        var title: String? = null
        if (item != null) {
            title = item.title
            // Without a title, item.titleRes is used as a string resource id, and 0 means none. If
            // that also gives nothing, defaultTitle is used.
            if (title == null) {
                @StringRes val resId = item.titleRes
                if (resId != 0) {
                    title = getString(resId)
                }
            }
        }
        if (title == null) {
            title = defaultTitle
        }
        val tvTitle = toolbar.findViewById<FontTextView>(ViewIds.ab_title)
        tvTitle.text = title
    }

    fun initViews() {
        super.bindViews(R.id.layout_progress, R.id.text_task)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.setContentInsetsAbsolute(0, 0)
        val frg = supportFragmentManager.findFragmentById(R.id.fragment_content) as BaseFilesSelectFrg
        selectFrg = frg
        // The EXTRA_BUTTON_TEXT extra wins over getDefaultButtonText. If the text is null or
        // empty, the confirm button is hidden.
        var btnText = buttonText
        if (btnText == null) btnText = getDefaultButtonText()

        (findCachedView(ViewIds.btn_confirm) as FontButton).text = btnText
        UiUtils.setViewVisibility(findCachedView(ViewIds.btn_confirm), if ((btnText == null || btnText.isEmpty())) View.GONE else View.VISIBLE)
        // In file mode, confirm starts disabled and is enabled only while the selected count is
        // above 0. Folder mode leaves it as is, because the current folder is the answer.
        if (!isFolderMode) {
            (findCachedView(ViewIds.btn_confirm) as FontButton).isEnabled = false
            selectFrg.setOnSelectedCountChanged {
                // enable button if selected items count > 0
                (findCachedView(ViewIds.btn_confirm) as FontButton?)?.isEnabled = it > 0
            }
        }
        if (isFolderMode) {
            selectFrg!!.onSelectionStart()
        } else {
            selectFrg!!.onSelectionEnd()
        }
        applyToolbar(null, false)
        // In folder mode, the toolbar action button reloads the list; in file mode it is hidden.
        if (isFolderMode) {
            disposables.add(RxView.clicks((findCachedView(ViewIds.ab_action_button) as FrameLayout)).subscribe { selectFrg!!.refreshFiles() })
        } else {
            UiUtils.hide(findViewById(R.id.ab_action_button))
        }
        disposables.add(RxView.clicks((findCachedView(ViewIds.ab_cancel_button) as FrameLayout)).subscribe { cancelSelection() })
        disposables.add(RxView.clicks((findCachedView(ViewIds.btn_confirm) as FontButton)).subscribe { confirmSelection() })
        selectFrg!!.setButtonLayout((findCachedView(ViewIds.btn_layout) as FrameLayout))
    }

    private fun cancelSelection() {
        if (locked) {
            finishAffinity()
        } else {
            finish()
        }
    }

    /**
     * GET_CONTENT callers receive downloaded files as URIs. Every other caller receives the
     * selected items or the folder path, plus any source files, as serializable extras.
     */
    protected open fun confirmSelection() {
        val data = Intent()
        if (Intent.ACTION_GET_CONTENT == intent.action) {
            // Download the selected files and hand their URIs back to the caller
            disposables.clear()
            val fileDownloader = FileManager.getDownloader()
            val selectedItems = selectFrg!!.getSelectedItems()!!
            // doOnSubscribe shows the progress dialog as soon as the download is subscribed, and
            // each outcome below dismisses it.
            val download = fileDownloader.getSortedItems(selectedItems).doOnSubscribe { disposable -> progressDialog = DialogUtils.showProgressDialog(this@BaseSelectCloudActivity, getString(R.string.files__item__progress__downloading)) }
            disposables.add(download.subscribe({ files ->
                var clipData: ClipData? = null
                for (item in files) {
                    val uri = FileActions.getFileUri(this, File(item.cachePath))
                    // A single file without a URI cancels the whole result, and any URIs collected
                    // so far are dropped.
                    if (uri == null) {
                        progressDialog?.dismiss()
                        setResult(Activity.RESULT_CANCELED, data)
                        cancelSelection()
                        return@subscribe
                    }

                    // The first URI creates the ClipData and later ones are appended, while
                    // data.data keeps being overwritten. For example, with three files the clip
                    // holds three items and data.data is the third URI.
                    if (clipData == null) {
                        clipData = ClipData.newRawUri(null, uri)
                    } else {
                        clipData.addItem(ClipData.Item(uri))
                    }
                    data.data = uri
                }

                data.clipData = clipData
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setResult(Activity.RESULT_OK, data)
                progressDialog?.dismiss()
                // Clearing locked makes cancelSelection call finish() rather than finishAffinity,
                // so the result actually reaches the caller.
                locked = false

                cancelSelection()
            }, { e ->
                progressDialog?.dismiss()
                if (e is UnknownHostException) {
                    DialogUtils.showMessageDialog(this, getString(R.string.common__error__noInternetConnection))
                } else if (e is NotEnoughSpaceException) {
                    FileActions.requestManageStorage(this, e.needed, 4)
                } else {
                    AppUtils.showToastText(e.message)
                }

                Log.e(tag, "error: " + e.message)
                // On any error the screen closes through cancelSelection, after the matching
                // message or storage request.
                cancelSelection()
            }))
        } else {
            if (isFolderMode) {
                data.putExtra("EXTRA_FOLDER_PATH", selectFrg!!.getFolderPath())
            } else {
                data.putExtra("RESULT_FILES_PATHS", selectFrg!!.getSelectedItems() as Serializable)
            }
            sourceFiles?.let { data.putExtra("EXTRA_SOURCE_FILES", it as Serializable) }
            setResult(Activity.RESULT_OK, data)
            cancelSelection()
        }
    }

    private fun hasSecurityPin(): Boolean {
        val prefs = PreferencesStore.getInstance(this)
        // Locked when the stored PIN is not blank or fingerprint use is enabled.
        return !prefs.securityPinCode.isBlank() || prefs!!.isFingerprintUsed
    }

    /**
     * Any pause ends the screen: finish() when unlocked, and finishAffinity when locked and no
     * verification is pending. The pause caused by opening VerifyActivity is spared because
     * needsVerify is still true at that moment, and it is cleared here.
     */
    override fun onPause() {
        if (locked && !needsVerify) {
            finishAffinity()
        } else if (!locked) {
            finish()
        }
        needsVerify = false
        super.onPause()
    }

    override fun onResume() {
        // SINGLE_TOP stops a second VerifyActivity from stacking on an existing one at the top.
        if (needsVerify) {
            val intent = Intent(this, VerifyActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityForResult(intent, RC_AUTHORIZE)
        }
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any verification result other than OK ends the task. Other request codes go to super.
        if (requestCode == RC_AUTHORIZE && resultCode != Activity.RESULT_OK) {
            finishAffinity()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Restored in onCreate, so a recreated screen keeps its lock state without asking for
        // verification again.
        outState.putBoolean("locked", locked)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent?) {
        // A new intent re-checks the lock and can schedule verification again for the following
        // onResume.
        checkSecurityLock(intent)
        super.onNewIntent(intent)
    }

    companion object {
        private const val RC_AUTHORIZE = 777
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Creates the map on first use. A null from findViewById is stored but counts as a miss, so
     * that id is looked up again on every call until a view is found.
     */
    open fun findCachedView(@IdRes id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
