package com.evsatro.init

import android.app.Application

/** The last step of the app's start-up, after every core is set up. */
class AppInitializer {
    companion object {
        fun init(application: Application) {
        }
    }
}
