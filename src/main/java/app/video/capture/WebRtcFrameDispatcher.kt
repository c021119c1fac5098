/*
 * Feeds raw YUV frames from the capture pipeline into a WebRTC video track and lets callers
 * snapshot frames from it. The texture helper and video source are looked up in registries keyed
 * by id and built only when none is found, so dispatchers with the same id can share them. init
 * attaches the sink and adds the track to the stream, start and stop gate frame delivery, and
 * dispose tears everything down. Every public method checks the state first and returns without
 * effect if the call is out of order.
 */
package app.video.capture

import app.video.yuv.FrameCapturer
import app.video.yuv.FrameSink
import app.video.yuv.SourceRegistry
import app.video.yuv.TextureHelperRegistry
import app.video.yuv.toVideoFrame
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.JniCommon
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

internal class WebRtcFrameDispatcher(
    private val id: String,
    private val mediaStream: MediaStream,
    private val screencast: Boolean,
    private val peerConnectionFactory: PeerConnectionFactory,
) : FrameDispatcher {
    override var state: FrameDispatcher.State = FrameDispatcher.State.UNINITIALIZED
    override var frameQuality = FrameQuality()
        set(value) {
            // Equal values return early, so a repeated assignment does not re-send the output
            // format to the source.
            if (field == value) return
            field = value
            // The first assignment builds the lazy video source if nothing has built it yet.
            videoSource.adaptOutputFormat(value.width, value.height, value.fps)
        }
    val textureHelper by lazy {
        // The registered helper is reused if there is one and its thread is still alive.
        TextureHelperRegistry.getHelper(id)?.takeIf { it.handler.looper.thread.isAlive }
            ?: SurfaceTextureHelper.create(
                id,
                (PrivatorCoreAV.instance as PrivatorCoreAV).rootEglBase?.eglBaseContext!!
            ).also { TextureHelperRegistry.register(id, it) }
    }
    val frameCapturer by lazy {
        RepeatingCapturerObserver(videoSource.capturerObserver, handler)
    }
    /**
     * This initializer reads the lazy helper, so the helper is looked up or created when the
     * dispatcher is constructed.
     */
    override val handler = textureHelper.handler
    override val surfaceTexture = textureHelper.surfaceTexture

    private val videoSource by lazy {
        ((SourceRegistry.getSource(id) as? VideoSource)
            ?: peerConnectionFactory.createVideoSource(screencast).also {
                // Only a newly created source gets a processor; a source taken from the registry
                // keeps the one it already has.
                it.setVideoProcessor(FrameCapturer())
            }).also { SourceRegistry.register(id, it) }
    }
    private val videoTrack by lazy {
        // Adding hashCode gives two dispatchers with the same id different track ids.
        peerConnectionFactory.createVideoTrack("ARDAMSv$id${hashCode()}", videoSource)
    }
    private val sink by lazy { FrameSink() }

    override fun dispatch(frame: YuvFrame) {
        // Frames are dropped if the dispatcher is not started or the helper's thread has ended.
        if (state != FrameDispatcher.State.STARTED || !handler.looper.thread.isAlive) return
        val videoFrame = frame.toVideoFrame {
            // The native buffer is freed only when the converted frame is released.
            JniCommon.nativeFreeByteBuffer(frame.byteBuffer)
        }
        // The frame is released after the observer handles it, on the helper's thread.
        handler.post { frameCapturer.onFrameCaptured(videoFrame); videoFrame.release() }
    }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        if (state != FrameDispatcher.State.STARTED) return
        // Each call launches in a new scope on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            sink.requestCapture(onCaptureFrameListener)
        }
    }

    override fun start() {
        // Starting is allowed again after stop.
        if (state != FrameDispatcher.State.INITIALIZED && state != FrameDispatcher.State.STOPPED) return
        state = FrameDispatcher.State.STARTED
        frameCapturer.startCapture()
    }

    override fun stop() {
        if (state != FrameDispatcher.State.STARTED) return
        state = FrameDispatcher.State.STOPPED
        frameCapturer.stopCapture()
    }

    override fun dispose() {
        if (state == FrameDispatcher.State.UNINITIALIZED || state == FrameDispatcher.State.DISPOSED) return
        state = FrameDispatcher.State.DISPOSED
        frameCapturer.release()
        // runCatching lets teardown continue even if a dispose call throws.
        runCatching { videoTrack.dispose() }
        // The last dispatcher sharing this id's source frees it and the helper. Clearing the id lets
        // a later dispatcher with this id build a fresh helper and source.
        if (SourceRegistry.unregister(id, videoSource)) {
            runCatching { videoSource.dispose() }
            TextureHelperRegistry.unregister(id)
            runCatching { textureHelper.dispose() }
        }
    }

    override fun init() {
        // Only the first call to init attaches the sink and adds the track.
        if (state != FrameDispatcher.State.UNINITIALIZED) return
        videoTrack.addSink(sink)
        mediaStream.addTrack(videoTrack)
        state = FrameDispatcher.State.INITIALIZED
    }
}
