/*
 * Base for contacts screens: it inflates a layout chosen by the subclass, hands the view to
 * onViewReady, and routes navigation through the navigator. It also offers two helpers that defer
 * work. runWhenOnline keeps one default-network callback in a field that is guarded by the
 * fragment's monitor, and onDestroyView unregisters that callback. requestPermissionsThen runs an
 * action only after the contacts sync permission is granted. After a permanent denial, it offers
 * the app settings page only from the second such result onward.
 */
package com.evsatro.evsatro.ui.contacts

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.b.PermissionRequests
import com.evsatro.evsatro.tool.b.PermissionsHandler
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.base.FragmentChildBase
import com.telkomsel.cloudmax.R

abstract class ContactsBaseFragment : FragmentChildBase() {
    /**
     * A plain field that is not saved in state, so a recreated fragment instance starts back at
     * false.
     */
    private var settingsPrompted: Boolean = false
    /**
     * Read in onCreateView, so implementations must have it ready before the view is created.
     */
    protected abstract val layoutId: Int
    /**
     * Throws ClassCastException if the navigator is not a Fragment.
     */
    protected val hostFragment: Fragment
        get() = navigator as Fragment

    /**
     * Called from onViewCreated right after the superclass call, once for each created view.
     */
    protected abstract fun onViewReady(view: View, savedInstanceState: Bundle?)

    override fun onCreateView(
        inflate: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With a null root, the layout_ attributes on the layout's root element have no parent to
        // build layout params from.
        return inflate.inflate(layoutId, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops a pending runWhenOnline callback so it cannot post work to a destroyed view.
        synchronized(this) {
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
            networkCallback = null
        }
    }

    protected fun navigateTo(fragment: ContactsBaseFragment, keepState: Boolean, tag: String) {
        navigator.showFragment(fragment, keepState, tag)
    }

    /**
     * Retrying means going back: it asks the navigator to pop a fragment rather than reloading
     * this screen in place.
     */
    fun retryLoad() {
        navigator.popFragment()
    }

    /**
     * Null until the first runWhenOnline call, and only this class can assign it.
     */
    var connectivityManager: ConnectivityManager? = null
        private set
    /**
     * The callback that is currently registered, or null when none is pending; this class reads
     * and writes it under the fragment's monitor.
     */
    var networkCallback: ConnectivityManager.NetworkCallback? = null

    protected fun runWhenOnline(todo: () -> Unit) = synchronized(this) {
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                view?.postDelayed({ todo() }, 1_000)
                synchronized(this@ContactsBaseFragment) {
                    // The field is cleared only if no newer runWhenOnline replaced this callback,
                    // so a later registration stays in place.
                    if (networkCallback === this) {
                        connectivityManager?.unregisterNetworkCallback(this)
                        networkCallback = null
                    }
                }
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {}
            override fun onLost(network: Network) {}
            override fun onUnavailable() {}
        }

        // The manager is fetched once from the application and reused for later registrations.
        if (connectivityManager == null) {
            connectivityManager = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        // The non-null assertion holds because the field was assigned just above, inside the same
        // lock.
        connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
    }

    protected fun requestPermissionsThen(todo: () -> Unit) {
        requireContext().let {
            PermissionRequests.requestContactsSyncPermission(it, activity as PermissionsHandler.PermissionRequester,
                object : PermissionsHandler.ResultCallback {
                    override fun onPermissionsReqResult(isAllGranted: Boolean, permissions: Array<out String>) {
                        if (!isAllGranted) {
                            // A permanently denied permission leads to the app settings only on a repeated request
                            if (permissions.any { !shouldShowRequestPermissionRationale(it) }) {
                                // The settings dialog appears only from the second
                                // permanently-denied result onward. The first such result only
                                // sets the flag, which this instance never clears.
                                if (settingsPrompted) {
                                    DialogUtils.showConfirmDialog(
                                        requireContext(),
                                        getString(R.string.preloader__go__app__settings),
                                        null,
                                        R.string.common__action__ok,
                                        R.string.common__action__cancel,
                                        object : DialogUtils.DialogCallback {
                                            override fun onConfirm() {
                                                // Opens the system app-details screen for this
                                                // package, where the user can grant the permission
                                                // by hand.
                                                startActivity(
                                                    Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.parse("package:${requireContext().packageName}")
                                                    )
                                                )
                                            }

                                            override fun onCancel() {
                                            }
                                        },
                                        false
                                    )
                                }
                                settingsPrompted = true
                            }
                        } else {
                            todo()
                        }
                    }
                },
                true,
                true
            )
        }
    }
}
