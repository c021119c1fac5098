// Stand-in for the maker's android_common library: lifecycle binding, written from its callers.
package com.privator.android_common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Callbacks for the lifecycle events of an activity or another [LifecycleOwner].
 */
interface LifecycleEvents {
    fun create()
    fun start()
    fun resume()
    fun pause()
    fun stop()
    fun destroy()
}

/**
 * Forwards an owner's lifecycle events to [LifecycleEvents]. The binding ends with destroy.
 */
object LifecyleBinder {

    /**
     * Must be called on the main thread. An owner that is already past some events replays them
     * at once, as androidx lifecycle observers do.
     */
    fun bind(owner: LifecycleOwner, events: LifecycleEvents) {
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_CREATE -> events.create()
                    Lifecycle.Event.ON_START -> events.start()
                    Lifecycle.Event.ON_RESUME -> events.resume()
                    Lifecycle.Event.ON_PAUSE -> events.pause()
                    Lifecycle.Event.ON_STOP -> events.stop()
                    Lifecycle.Event.ON_DESTROY -> {
                        source.lifecycle.removeObserver(this)
                        events.destroy()
                    }
                    else -> {}
                }
            }
        })
    }
}
