package app.audio.source

import app.peer.connection.createEmptyConstraints
import app.video.yuv.SourceRegistry
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory

/**
 * Adds one audio track to the stream on init. start and stop do nothing.
 */
class LocalAudioDispatcher(
    private val id: String,
    private val mediaStream: MediaStream,
    private val peerConnectionFactory: PeerConnectionFactory
) : AudioDispatcher {
    override var state: AudioDispatcher.State = AudioDispatcher.State.UNINITIALIZED

    // Reuses an audio source already registered under this id, otherwise creates one, and registers
    // this dispatcher as one more of its users
    private val source: AudioSource by lazy {
        ((SourceRegistry.getSource(id) as? AudioSource) ?: peerConnectionFactory.createAudioSource(createEmptyConstraints(false))).also {
            SourceRegistry.register(id, it)
        }
    }

    private val track: AudioTrack by lazy {
        // The instance hashCode makes track ids differ between dispatchers that share an id and
        // its registered source.
        peerConnectionFactory.createAudioTrack("ARDAMSa$id${hashCode()}", source)
    }

    override fun init() {
        if (state != AudioDispatcher.State.UNINITIALIZED) return
        mediaStream.addTrack(track)
        state = AudioDispatcher.State.INITIALIZED
    }

    override fun start() {}

    override fun stop() {}

    override fun dispose() {
        // Does nothing before init or after a previous dispose. State is set first, so a repeat
        // call returns even if disposal throws.
        if (state == AudioDispatcher.State.UNINITIALIZED || state == AudioDispatcher.State.DISPOSED) return
        state = AudioDispatcher.State.DISPOSED
        // Each step is wrapped, so a failing dispose still lets the later ones run. Only the last
        // dispatcher using the source disposes it.
        if (SourceRegistry.unregister(id, source)) runCatching { source.dispose() }
        runCatching { track.dispose() }
    }
}
