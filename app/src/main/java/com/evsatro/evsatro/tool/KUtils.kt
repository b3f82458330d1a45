/*
 * Groups helpers in one object: navigation-bar height detection, a stored-value flag, network
 * checks that show a snackbar or toast, an asynchronous directory-size walk, font lookup, toasts
 * and a process-wide map. The nav-bar height is computed once through a lazy delegate and read
 * through cachedNavBarHeight. The network checks and toasts rely on the App singleton and
 * AppContext.
 */
package com.evsatro.evsatro.tool

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.IBinder
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.app.core.AppContext
import com.AppFlags
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.work.ConnectionManager as Connection
import com.telkomsel.cloudmax.R
import java.io.File
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The app's small helpers, one object for Kotlin and Java callers. */
object AppUtils {

/**
 * Computed on the first read of cachedNavBarHeight, with no locking, and then reused.
 */
private val navBarHeight: Int by lazy(LazyThreadSafetyMode.NONE) { fetchNavBarHeight() }

@JvmStatic
fun getScreenWidth(): Int {
    return Resources.getSystem().displayMetrics.widthPixels
}

@JvmStatic
fun hasStoredValue(): Boolean {
    // When the flag is on, the result is true only for a non-null, non-empty stored subscriptions
    // URL. Otherwise the fixed default is returned.
    if (AppFlags.CHECK_SUBSCRIPTIONS_URL) {
        val token = Connection.getPrefs().subscriptionsUrl
        return !token.isNullOrEmpty()
    }
    return AppFlags.STORED_VALUE_DEFAULT
}

private fun fetchNavBarHeight(): Int {
    val ctx = App.getInstance()
    var hasNavBar: Boolean
    val resources: Resources = ctx.resources
    var id = resources.getIdentifier(
        "config_showNavigationBar",
        "bool",
        "android"
    )
    // If the framework resource is absent, the id is 0 and a navigation bar is assumed.
    hasNavBar = if (id > 0) {
        resources.getBoolean(id)
    } else {
        true
    }
    try {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val m = systemPropertiesClass.getMethod("get", String::class.java)
        // The system property read by reflection overrides the resource value: "0" means a bar,
        // and "1" means none. Any other value, including an empty one, falls back to asking the
        // window manager service's hasNavigationBar through reflection.
        when (m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String) {
            "0" -> hasNavBar = true
            "1" -> hasNavBar = false
            else -> {
                val windowManagerClass = Class.forName("android.os.ServiceManager")
                val windowService =
                    windowManagerClass.getMethod("getService", String::class.java)
                        .invoke(windowManagerClass, "window") as IBinder
                val iWindowManagerStubClass =
                    Class.forName("android.view.IWindowManager\$Stub")
                val iWindowManagerStubObj = iWindowManagerStubClass
                    .getMethod("asInterface", IBinder::class.java)
                    .invoke(iWindowManagerStubClass, windowService)
                val hasNavigationBar =
                    iWindowManagerStubObj.javaClass.getMethod("hasNavigationBar")
                        .invoke(iWindowManagerStubObj) as Boolean
                hasNavBar = hasNavigationBar
            }
        }
    } catch (ignored: Exception) {
        // Any reflection failure leaves hasNavBar at the value taken from the resource.
        ignored.printStackTrace()
    }

    // The height comes from the framework navigation_bar_height dimension in pixels. It is 0 when
    // there is no bar or the dimension is missing.
    if (hasNavBar) {
        id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (id > 0) {
            return resources.getDimensionPixelSize(id)
        }
    }
    return 0
}


fun checkNetworkOrSnackbar(activity: Activity? = null): Boolean {
    // With no context available, the method returns false and shows nothing.
    val context = AppContext.getContext() ?: return false

    return when {
        CloudApiClient.isNetworkAvailable() -> true
        activity != null -> {
            DialogUtils.showSnackbar(
                activity,
                R.string.common__error__noInternetConnection
            )
            false
        }
        else -> {
            // With no activity passed, the snackbar goes to the App's current activity.
            DialogUtils.showSnackbar(
                App.getInstance().currentActivity,
                R.string.common__error__noInternetConnection
            )
            false
        }
    }
}

/**
 * Check network.
 * Unlike [checkNetworkOrSnackbar], method [checkNetwork] shows a toast
 * instead of a snackbar when there is no connection.
 *
 * @return Network state
 */
fun checkNetwork(): Boolean {
    val context = AppContext.getContext() ?: return false

    return when {
        CloudApiClient.isNetworkAvailable() -> true
        else -> {
            showToast(R.string.common__error__noInternetConnection)
            false
        }
    }
}

fun getDirSize(dir: File, callback: (Long) -> Unit) {
    // The method returns at once. The total is computed on an IO-dispatcher thread, and the
    // callback runs on that thread, not the main thread.
    CoroutineScope(Dispatchers.IO).launch {
        var size = 0L
        val stack = Stack<File>()
        stack.clear()
        stack.push(dir)
        // Walks the tree depth-first with an explicit stack, adding only file lengths. For
        // example, a.txt (100 bytes) plus sub/b.txt (50 bytes) gives 150.
        while (!stack.isEmpty()) {
            val current = stack.pop()
            // listFiles() returns null for unreadable or missing directories
            val children = current.listFiles() ?: continue
            for (child in children) {
                if (child.isDirectory) stack.push(child)
                else size += child.length()
            }
        }
        callback(size)
    }
}

@JvmStatic
fun getFontTypeface(context: Context, fontName: String?): Typeface? {
    // Compares the name with localized string resources, and the first match wins. Null or unknown
    // names fall back to the regular font.
    return when (fontName) {
        context.getString(R.string.font_normal) -> {
            ResourcesCompat.getFont(context, R.font.font_regular)
        }
        context.getString(R.string.font_light) -> {
            ResourcesCompat.getFont(context, R.font.font_light)
        }
        context.getString(R.string.font_medium) -> {
            ResourcesCompat.getFont(context, R.font.font_medium)
        }
        context.getString(R.string.font_semibold) -> {
            ResourcesCompat.getFont(context, R.font.font_semibold)
        }
        context.getString(R.string.font_bold) -> {
            ResourcesCompat.getFont(context, R.font.font_bold)
        }
        else -> {
            ResourcesCompat.getFont(context, R.font.font_regular)
        }
    }
}

@JvmStatic @JvmOverloads
fun showToast(messageRes: Int, duration: Int = Toast.LENGTH_SHORT) {
    val app = App.getInstance()
    // Uses the application context, so it works without a foreground activity.
    Toast.makeText(app, app.getString(messageRes), duration).show()
}

@JvmStatic @JvmOverloads
fun showToastText(text: String?, duration: Int = Toast.LENGTH_SHORT): Unit? {
    // Returns Unit when a toast is shown and null when text is null, so callers can branch with
    // ?:.
    return if (text != null) {
        Toast.makeText(
            App.getInstance(),
            text,
            duration
        ).show()
    } else {
        null
    }
}

// ======================================================================
// Shared map
// ======================================================================

val sharedMap: MutableMap<String, Any> by lazy {
    // A single process-wide LinkedHashMap, created on first access and never synchronized.
    mutableMapOf<String, Any>()
}

/**
 * Reading this property triggers the one-time nav-bar detection.
 */
val cachedNavBarHeight: Int
    get() = navBarHeight
}
