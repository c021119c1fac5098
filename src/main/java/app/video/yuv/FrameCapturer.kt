/*
 * Applies WebRTC frame adaptation (drop, crop and scale) to captured frames and forwards the
 * result to the current sink. A frame arriving with parameters is adapted, delivered through the
 * one-argument onFrameCaptured, then released. Delivery failures, including no sink being set, are
 * swallowed by runCatching.
 */
package app.video.yuv

import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoProcessor.FrameAdaptationParameters
import org.webrtc.VideoSink

class FrameCapturer : VideoProcessor {

    private var sink: VideoSink? = null

    override fun onFrameCaptured(frame: VideoFrame, parameters: VideoProcessor.FrameAdaptationParameters?) {
        // A null result means the parameters asked to drop the frame, so nothing is forwarded.
        val adaptedFrame = applyFrameAdaptationParameters(frame, parameters!!) ?: return
        onFrameCaptured(adaptedFrame)
        // The adapted frame owns the buffer made by cropAndScale, so it is released here once the
        // sink returns.
        adaptedFrame.release()
    }

    override fun onCapturerStarted(success: Boolean) {
        // nothing to do
    }

    override fun onCapturerStopped() {
        // nothing to do
    }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    override fun onFrameCaptured(frame: VideoFrame?) {
        runCatching {
            sink!!.onFrame(frame!!)
        }
    }

    fun applyFrameAdaptationParameters(frame: VideoFrame, parameters: FrameAdaptationParameters): VideoFrame? {
        if (parameters.drop) {
            return null
        }

        var adjustedWidth = parameters.scaleWidth
        var adjustedHeight = parameters.scaleHeight
        // Round one scaled dimension down to a multiple of 16, depending on the frame rotation
        if (frame.rotation == 270 || frame.rotation == 90) {
            // For example, rotation 90 with scaleHeight 270 gives 256 while the width stays;
            // rotation 0 with scaleWidth 650 gives 640.
            adjustedHeight = 16 * (adjustedHeight / 16)
        } else {
            adjustedWidth = 16 * (adjustedWidth / 16)
        }

        // Keeps the source rotation but takes the timestamp from the adaptation parameters.
        return VideoFrame(frame.buffer.cropAndScale(parameters.cropX, parameters.cropY, parameters.cropWidth, parameters.cropHeight, adjustedWidth, adjustedHeight), frame.rotation, parameters.timestampNs)
    }

}
