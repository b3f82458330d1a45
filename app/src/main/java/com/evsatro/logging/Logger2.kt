package com.evsatro.logging

import android.content.Context
import android.util.Log

/** The app's logger: lines go to android.util.Log and to the writer given at [init]; debug lines only in debug mode. */
object Logger2 : Logger() {

    private var extraWriter: LogWriter? = null
    private var debugMode = true

    @JvmStatic
    val logger: Logger2
        get() = this

    @JvmStatic
    fun get(): Logger2 = this

    @JvmStatic
    fun getInstance(): Logger2 = this

    @JvmStatic
    fun init(context: Context, writer: LogWriter?) {
        extraWriter = writer
    }

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    override fun write(priority: Int, tag: String?, msg: String?, t: Throwable?): Int {
        if (priority <= Log.DEBUG && !debugMode) return 0
        extraWriter?.let { if (it !== this) it.write(priority, tag, msg, t) }
        return super.write(priority, tag, msg, t)
    }
}

/** The same logger under the names some callers use. */
object Logging {
    @JvmStatic
    fun getLogger(): Logger2 = Logger2
}

object LoggerProvider {
    @JvmStatic
    fun getLogger(): Logger2 = Logger2
}

object LogManager {
    @JvmStatic
    fun getLogger(): Logger2 = Logger2
}

object DefaultImpls {
    @JvmStatic
    fun getLogger(): Logger2 = Logger2
}
