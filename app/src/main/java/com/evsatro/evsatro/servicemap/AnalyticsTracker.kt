/*
 * Wraps Firebase Analytics for event logging and user properties. Firebase is used only when the
 * device reports Google mobile services. Both operations get the backend through the overridable
 * getTracker(), and any result that is not a FirebaseAnalytics instance, including null, only logs
 * an error. The lifecycle hooks are empty, open methods.
 */
package com.evsatro.evsatro.servicemap

import android.app.Application
import android.os.Bundle
import com.evsatro.logging.Logger as Logger2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.MobileServicesType
import com.evsatro.evsatro.tool.ServiceUtil
import com.google.firebase.analytics.FirebaseAnalytics

open class AnalyticsTracker {

    /**
     * Resolved once, on first use. It stays null on devices whose service type is not
     * GOOGLE_SERVICES.
     */
    private val analyticsInstance by lazy {
        when (ServiceUtil.getServiceType(App.getInstance())) {
            MobileServicesType.GOOGLE_SERVICES -> {
                FirebaseAnalytics.getInstance(App.getInstance())
            }
            else -> {
                null
            }
        }
    }

    open fun logEvent(
        event: String,
        bundle: Bundle?
    ) {
        // Dispatching on the runtime type lets a subclass's getTracker() return something else.
        // That value then gets the error log path.
        when (val analytics = getTracker()) {
            is FirebaseAnalytics -> {
                analytics.logEvent(event, bundle)
            }
            else -> {
                Logger2.getLogger().e(javaClass.simpleName, "analytics is not initialised")
            }

        }
    }

    open fun setUserProperty(
        key: String,
        value: String
    ) {
        when (val analytics = getTracker()) {
            is FirebaseAnalytics -> {
                analytics.setUserProperty(key, value)
            }
            else -> {
                Logger2.getLogger().e(javaClass.simpleName, "analytics is not initialised")
            }
        }
    }

    open fun onInit() {
    }

    open fun init(
        app: Application
    ) {
    }

    open fun release() {
    }

    open fun getTracker(): Any? {
        return analyticsInstance
    }
}
