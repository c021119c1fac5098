package app.video.capture

import android.os.Handler
import android.os.SystemClock
import app.video.yuv.VideoFrameSource
import com.privator.android_common.cached
import com.privator.android_common.getValue
import com.privator.android_common.setValue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/**
 * Forwards capture events to the wrapped [CapturerObserver] and, while running, pushes a frame
 * from the frame source every 33 ms on the handler's thread: the latest frame that went through,
 * black before the first.
 */
class RepeatingCapturerObserver(private var capturerObserver: CapturerObserver?, private val handler: Handler) : CapturerObserver {
    /**
     * Only schedules work. Frames are built and sent on the handler's thread.
     */
    private var exec by cached<ScheduledExecutorService> { Executors.newSingleThreadScheduledExecutor() }
    private val frameSource by lazy { VideoFrameSource().withHandler(handler) }
    private var future: ScheduledFuture<*>? = null

    override fun onCapturerStarted(success: Boolean) { capturerObserver?.onCapturerStarted(success) }

    override fun onCapturerStopped() { }

    override fun onFrameCaptured(frame: VideoFrame) { capturerObserver?.let { frameSource.update(frame); it.onFrameCaptured(frame) } }

    /**
     * Every 33 ms is about 30 frames per second. With no initial delay, the first frame is sent at
     * once.
     */
    private fun setRunning(running: Boolean) { if (running) future = exec!!.scheduleAtFixedRate(newCaptureTask(), 0, 33, TimeUnit.MILLISECONDS) else cancelTask() }

    private fun newCaptureTask() = Runnable {
        // Checked again inside the post, because the looper thread can end between scheduling and
        // running.
        if (!handler.looper.thread.isAlive) return@Runnable
        handler.post post@{
            if (!handler.looper.thread.isAlive) return@post
            // Milliseconds turned into nanoseconds, e.g. 1500 ms becomes 1,500,000,000 ns.
            val frame = frameSource.createFrame(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()), true)
            frame.retain()
            onFrameCaptured(frame)
            frame.release()
        }
    }

    /**
     * Also covers the case where no task was ever scheduled.
     */
    private fun cancelTask() { runCatching { future!!.cancel(true) }; future = null }

    /** Stops the video frame capture publisher */
    fun stopCapture() { setRunning(false) }

    /** Starts the video frame capture publisher */
    fun startCapture() { setRunning(true) }

    /**
     * The observer is cleared first, so frames still queued on the handler go nowhere. The latest
     * frame is released on the handler's thread, after them.
     */
    fun release() { capturerObserver = null; stopCapture(); handler.post { frameSource.release() } }
}
