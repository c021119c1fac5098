package app.video.yuv

import android.os.Handler
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * Makes black I420 frames of a fixed size, for when there is nothing else to send.
 *
 * @param width the frame width, 640 by default
 * @param height the frame height, 480 by default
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
     * @param handler the handler of the thread the frames are made on
     * @return this source
     */
    fun withHandler(handler: Handler): VideoFrameSource {
        this.handler = handler
        return this
    }

    /**
     * @param timestampNs the frame's timestamp in nanoseconds
     * @param reuse true to wrap the source's own black buffer (the source keeps that reference);
     * false for a frame over a new buffer whose one reference the caller owns and releases
     * @return a black frame
     */
    fun createFrame(timestampNs: Long, reuse: Boolean): VideoFrame =
        VideoFrame(if (reuse) blackBuffer else newBlackBuffer(), 0, timestampNs)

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
