package app.video.yuv

import android.os.Handler
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * Keeps the current picture going: makes frames of the latest frame it was given, and black I420
 * frames of a fixed size before the first one.
 *
 * @param width the black frame width, 640 by default
 * @param height the black frame height, 480 by default
 */
class VideoFrameSource(private val width: Int = 640, private val height: Int = 480) {

    /**
     * The thread frames are made on
     */
    private var handler: Handler? = null

    /**
     * The black buffer shared by reused frames. The source keeps its reference, so users of a
     * frame retain and release it around their use.
     */
    private val blackBuffer by lazy { newBlackBuffer() }

    /**
     * The latest frame given, whose buffer the source keeps one reference to.
     */
    private var latest: VideoFrame? = null

    /**
     * @param handler the handler of the thread the frames are made on
     * @return this source
     */
    fun withHandler(handler: Handler): VideoFrameSource {
        this.handler = handler
        return this
    }

    /**
     * Retains the frame's buffer and releases the one it replaces.
     *
     * @param frame the frame that later frames repeat
     */
    fun update(frame: VideoFrame) {
        frame.retain()
        latest?.release()
        latest = frame
    }

    /**
     * Releases the latest frame's buffer.
     */
    fun release() {
        latest?.release()
        latest = null
    }

    /**
     * @param timestampNs the frame's timestamp in nanoseconds
     * @param reuse true to wrap the source's own buffer (the source keeps that reference); false
     * for a frame with a reference of its own that the caller releases
     * @return the latest frame's buffer and rotation, or black before the first frame
     */
    fun createFrame(timestampNs: Long, reuse: Boolean): VideoFrame {
        latest?.let { return VideoFrame(it.buffer.apply { if (!reuse) retain() }, it.rotation, timestampNs) }
        return VideoFrame(if (reuse) blackBuffer else newBlackBuffer(), 0, timestampNs)
    }

    /**
     * Black in video range: Y = 16, U = V = 128.
     */
    private fun newBlackBuffer(): JavaI420Buffer = JavaI420Buffer.allocate(width, height).apply {
        fill(dataY, 16)
        fill(dataU, 128)
        fill(dataV, 128)
    }

    private fun fill(plane: ByteBuffer, value: Int) {
        for (i in 0 until plane.capacity()) plane.put(i, value.toByte())
    }
}
