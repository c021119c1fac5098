/*
 * Takes a single-frame snapshot on request and converts it to a YUV image away from the video
 * thread. requestCapture sets a flag and stores the listener. The next onFrame clears the flag,
 * retains the frame and posts a conversion job to a background handler thread. That job converts
 * the frame, posts a success or error callback to the core's main thread and then releases the
 * frame. Each request yields at most one frame, and callbacks read the listener only when they
 * run, so a newer request replaces the listener for results still pending.
 */
package app.video.yuv

import android.os.HandlerThread
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.utils.logging.CoreLogger
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class FrameSink : VideoSink {

    /**
     * Needs the core singleton to exist when the sink is built; otherwise construction throws.
     */
    private var core: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    private val captureRequested = AtomicBoolean()
    private var listener: CaptureFrameListener? = null
    /**
     * Lazy, so the background thread starts on the first captured frame rather than when the sink
     * is built.
     */
    private val handler by lazy {
        val handlerThread = HandlerThread("VideoSnapShotterSinkThread")
        handlerThread.start()
        WeakHandler(handlerThread.looper)
    }

    fun requestCapture(onCaptureFrame: CaptureFrameListener) {
        core.logger?.verbose(category = CoreLogger.CAPTURER, message = "Request frame capture")
        captureRequested.set(true)
        listener = onCaptureFrame
    }

    override fun onFrame(frame: VideoFrame) {
        // getAndSet clears the flag atomically, so only one frame per request passes even if
        // frames arrive on several threads.
        if (captureRequested.getAndSet(false).not()) return
        core.logger?.verbose(category = CoreLogger.CAPTURER, message = "Capturing frame...")
        // Keeps the buffer alive after onFrame returns; matched by the release at the end of the
        // conversion job.
        frame.retain()
        handler.post(FrameConversionRunnable(frame))
    }

    private inner class FrameConversionRunnable(private val frame: VideoFrame) : Runnable {

        override fun run() {
            runCatching {
                core.logger?.debug(category = CoreLogger.CAPTURER, message = "Converting frame from bytebuffer to yuv image")
                val yuvFrame = frame.toYuvFrame()
                core.logger?.debug(category = CoreLogger.CAPTURER, message = "Frame converted to yuv image")
                core.mainThread.post(SuccessCallbackRunnable(yuvFrame))
            }.onFailure {
                core.logger?.error(category = CoreLogger.CAPTURER, message = "Converting frame from bytebuffer to yuv image failed with reason=${it.message}")
                core.mainThread.post(ErrorCallbackRunnable(it))
            }
            // Runs after success and failure alike, since runCatching has already caught any
            // conversion error.
            frame.release()
        }

        private inner class ErrorCallbackRunnable(private val error: Throwable) : Runnable {
            override fun run() {
                // Falls back to a fixed message when the error carries none.
                listener?.onError(error.message ?: "Error while converting to Yuv format.")
            }
        }

        private inner class SuccessCallbackRunnable(private val yuvFrame: YuvFrame) : Runnable {
            override fun run() {
                listener?.onSuccess(yuvFrame)
            }
        }
    }
}
