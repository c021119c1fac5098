/*
 * Links a frame provider to an optional frame dispatcher under the video controller lifecycle. The
 * observer passes provider stop, dispose and failure events on to the controller's own stop,
 * dispose and fail calls. The video-enabled state is kept in a local flag, and is also written to
 * the stream when one is given.
 */
package app.video.control

import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.dispose
import com.privator.core_av.capturer.video.fail
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.dispose
import com.privator.core_av.capturer.video.provider.observers
import com.privator.core_av.capturer.video.provider.init
import com.privator.core_av.capturer.video.provider.start
import com.privator.core_av.capturer.video.provider.stop
import com.privator.core_av.capturer.video.stop

/**
 * A local video controller
 *
 * @param frameProvider [FrameProvider] the video frame provider
 * @property frameDispatcher [FrameDispatcher]? the video frame dispatcher
 * @property stream [Stream]? the stream whose video state is followed, if any
 */
class FrameVideoController(
    override val frameProvider: FrameProvider,
    override val frameDispatcher: FrameDispatcher? = null,
    val stream: Stream? = null,
) : VideoController<FrameProvider, FrameDispatcher> {
    /**
     * Provider start events are ignored, while the other events drive the controller's lifecycle.
     */
    val observer: FrameProviderObserver = object : FrameProviderObserver {
        override fun onStart() { }

        override fun onStop() {
            this@FrameVideoController.stop()
        }

        override fun onDispose() {
            this@FrameVideoController.dispose()
        }

        override fun onFailure(error: FrameProvider.Exception) {
            this@FrameVideoController.fail()
        }
    }

    private var enabled = true

    /**
     * Without a stream the local flag is returned. With a stream it is the inverse of
     * isVideoMuted, or false if reading that throws.
     */
    override var videoEnabled: Boolean
        get() = if (stream == null) enabled else kotlin.runCatching { !stream.isVideoMuted }.getOrDefault(false)
        set(value) {
            enabled = value
            stream?.isVideoEnabled = value
        }

    override fun onInit() {
        // Read before initialization so that a disabled state can be applied again once the
        // provider is set up. With no dispatcher, nothing is initialized and this value goes
        // unused.
        val wasVideoEnabled = videoEnabled
        frameDispatcher?.let {
            frameProvider.observers.add(observer)
            it.init()
            // The dispatcher is initialized before it is handed to the provider.
            frameProvider.init(it)
            if (!wasVideoEnabled) videoEnabled = false
        }
    }

    override fun onDispose() {
        // Removed first, so a dispose notification from the provider no longer reaches this
        // observer.
        frameProvider.observers.remove(observer)
        frameProvider.dispose()
        frameDispatcher?.dispose()
    }

    override fun onStart() {
        frameProvider.start()
        frameDispatcher!!.start()
    }

    override fun onStop() {
        frameProvider.stop()
        frameDispatcher?.stop()
    }

    /**
     * A failure tears everything down the same way dispose does.
     */
    override fun onFailure() {
        onDispose()
    }
}
