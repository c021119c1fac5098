/*
 * Each public builder calls create. It makes a new local media stream tagged with a random id,
 * adds a video controller when a frame provider is given and an audio controller when audio is
 * wanted, and wraps them with the optional observer in a StreamCapturer.
 */
package com.privator.core_av.capturer

import androidx.appcompat.app.AppCompatActivity
import app.audio.source.LocalAudioDispatcher
import app.capture.stream.StreamCapturer
import app.capture.stream.audio.StreamAudioController
import app.video.capture.WebRtcFrameDispatcher
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import java.util.UUID

/**
 * Builds capturers that feed a new local [Stream]: the camera, the screen or the microphone alone.
 * The SDK must be initialized and its PeerConnectionFactory ready. Call [Capturer.start] to capture.
 */
object CapturerFactory {

    /**
     * Camera capture, with audio unless withAudio is false.
     */
    fun camera(activity: AppCompatActivity, withAudio: Boolean = true, observer: CapturerObserver<VideoController<*, *>, AudioController>? = null) =
        create(activity, CameraFrameProvider.get(activity), false, withAudio, observer)

    /**
     * Screen capture sets screencast for the frame dispatcher and leaves audio off by default.
     */
    fun screen(activity: AppCompatActivity, withAudio: Boolean = false, observer: CapturerObserver<VideoController<*, *>, AudioController>? = null) =
        create(activity, ScreenFrameProvider.get(activity), true, withAudio, observer)

    /**
     * With no frame provider, the capturer gets no video controller.
     */
    fun audio(activity: AppCompatActivity, observer: CapturerObserver<VideoController<*, *>, AudioController>? = null) =
        create(activity, null, false, true, observer)

    private fun create(activity: AppCompatActivity, provider: FrameProvider?, screencast: Boolean, withAudio: Boolean,
                       observer: CapturerObserver<VideoController<*, *>, AudioController>?): Capturer<VideoController<*, *>, AudioController> {
        // The cast reaches the concrete core for its PeerConnectionFactory; any other
        // implementation returned by getInstance throws ClassCastException here.
        val coreAV = PrivatorCoreAV.getInstance() as PrivatorCoreAV
        val factory = coreAV.peerConnectionFactory
        val id = UUID.randomUUID().toString()
        // The label is ARDAMS plus the random id, so each capturer's media stream gets its own
        // label.
        val stream = Stream().apply { mediaStream = factory.createLocalMediaStream("ARDAMS$id") }
        val video = provider?.let { VideoController.get(it, WebRtcFrameDispatcher(id, stream.mediaStream!!, screencast, factory), stream) }
        val audio = if (withAudio) StreamAudioController(LocalAudioDispatcher(id, stream.mediaStream!!, factory), stream) else null
        return StreamCapturer<VideoController<*, *>, AudioController>(activity, stream, video, audio, observer)
    }
}
