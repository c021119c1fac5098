/*
 * Adapts a WebRTC VideoCapturer to the FrameProvider lifecycle. onInit creates the capturer when
 * none was given and initializes it with the dispatcher's texture helper and frame sink; later
 * start, stop and dispose calls go to that capturer, with stop and dispose exceptions swallowed.
 * Subclasses supply createCapturer.
 */
package app.capture.frame

import androidx.appcompat.app.AppCompatActivity
import app.video.capture.WebRtcFrameDispatcher
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import org.webrtc.VideoCapturer

abstract class BaseFrameProvider<T : VideoCapturer>(
    val context: AppCompatActivity,
    var capturer: T?
) : FrameProvider {

    internal var dispatcher: WebRtcFrameDispatcher? = null

    override var frameQuality: FrameQuality = FrameQuality()
        set(value) {
            field = value
            // Setting the quality also reconfigures an existing capturer; before one exists, only
            // the stored value changes.
            capturer?.changeCaptureFormat(value.width, value.height, value.fps)
        }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        if (capturer == null)
            capturer = createCapturer(context)
        (frameDispatcher as? WebRtcFrameDispatcher)?.let {
            dispatcher = it
            capturer?.initialize(
                it.textureHelper,
                context,
                it.frameCapturer
            )
        }
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        capturer?.startCapture(width, height, fps)
    }

    override fun onStop() {
        runCatching { capturer?.stopCapture() }
    }

    override fun onDispose() {
        runCatching { capturer?.dispose() }
    }

    override fun onFailure(exception: FrameProvider.Exception) {
        onDispose()
    }

    abstract fun createCapturer(context: AppCompatActivity): T?

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        dispatcher?.captureFrame(onCaptureFrameListener)
    }
}
