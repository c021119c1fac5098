// Stand-in for the maker's android_common library: PriorityLogger, written from its callers.
package com.privator.android_common.logging

import android.util.Log

/**
 * A logger that passes on a message only when its level (Android's [Log.VERBOSE] to [Log.ERROR])
 * is at least [priority] and its category is one of the [target] bits.
 */
abstract class PriorityLogger(val priority: Int) {

    /** The categories this logger takes, as bit flags; none by default. */
    open val target: Int = 0

    fun verbose(category: Int, tag: String = DEFAULT_TAG, message: String) {
        if (accepts(Log.VERBOSE, category)) verbose(tag, message)
    }

    fun debug(category: Int, tag: String = DEFAULT_TAG, message: String) {
        if (accepts(Log.DEBUG, category)) debug(tag, message)
    }

    fun info(category: Int, tag: String = DEFAULT_TAG, message: String) {
        if (accepts(Log.INFO, category)) info(tag, message)
    }

    fun warn(category: Int, tag: String = DEFAULT_TAG, message: String) {
        if (accepts(Log.WARN, category)) warn(tag, message)
    }

    fun error(category: Int, tag: String = DEFAULT_TAG, message: String) {
        if (accepts(Log.ERROR, category)) error(tag, message)
    }

    abstract fun verbose(tag: String, message: String)

    abstract fun debug(tag: String, message: String)

    abstract fun info(tag: String, message: String)

    abstract fun warn(tag: String, message: String)

    abstract fun error(tag: String, message: String)

    private fun accepts(level: Int, category: Int) = level >= priority && (target and category) != 0

    private companion object {
        const val DEFAULT_TAG = "core_av"
    }
}
