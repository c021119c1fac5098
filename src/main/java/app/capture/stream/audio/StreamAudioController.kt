/*
 * Maps AudioController lifecycle hooks onto an optional dispatcher. When a stream is supplied, the
 * enabled flag is read from the stream's mute state, and writes go to the stream.
 */
package app.capture.stream.audio

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher

class StreamAudioController(dispatcher: AudioDispatcher? = null, val stream: Stream? = null) : AudioController {

    override var audioEnabled: Boolean = true
        get() = if (stream == null) field else kotlin.runCatching { !stream.isAudioMuted }.getOrDefault(false)
        set(value) {
            field = value
            stream?.isAudioEnabled = value
        }

    override val audioDispatcher: AudioDispatcher? = dispatcher
    override fun onInit() {
        // The muted state is captured before dispatcher init and reapplied after it, so a muted
        // track stays muted.
        val isMuted = !audioEnabled
        audioDispatcher?.init()
        if (isMuted) audioEnabled = false
    }
    override fun onStart() { audioDispatcher?.start() }
    override fun onStop() { audioDispatcher?.stop() }
    override fun onDispose() { audioDispatcher?.dispose() }
}
