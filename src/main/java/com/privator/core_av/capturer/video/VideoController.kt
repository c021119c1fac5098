package com.privator.core_av.capturer.video

import app.video.control.FrameVideoController
import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

/**
 * Capture lifecycle driven by the extension functions; it adds INITIALIZING and FAILED states and
 * notifies observers.
 */
interface VideoController<P : FrameProvider, D : FrameDispatcher> {

    var videoEnabled: Boolean
    val frameProvider: P
    val frameDispatcher: D?

    fun onInit()
    fun onStart()
    fun onStop()
    fun onDispose()
    fun onFailure()

    val state: State get() = mState

    enum class State {
        DISPOSED,
        FAILED,
        INITIALIZING,
        INITIALIZED,
        STARTED,
        STOPPED
    }

    companion object {

        /**
         * Controllers are held weakly, so a cached one can be collected and get() then builds a
         * new one. The keys are held strongly, as nothing else keeps them.
         */
        private val videoControllers = HashMap<String, WeakReference<VideoController<*, *>>>()

        fun get(frameProvider: FrameProvider, frameDispatcher: FrameDispatcher, stream: Stream): VideoController<*, *> {

            // Example: provider class Foo with a stream hash of 42 gives the key "Foo42".
            val id = frameProvider::class.java.simpleName + stream.hashCode()

            // reuse a cached controller only while it is still started
            val controller: VideoController<*, *> = videoControllers[id]?.get()?.takeIf { it.state == State.STARTED }
                ?: FrameVideoController(frameProvider, frameDispatcher, stream)

            // The entry is always replaced with the returned controller, whether it was reused or
            // new. Entries whose controller was collected are dropped.
            videoControllers.values.removeAll { it.get() == null }
            videoControllers.remove(id)
            videoControllers[id] = WeakReference(controller)
            return controller
        }
    }
}
