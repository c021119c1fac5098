/*
 * Concrete peer connection that drives its SDP exchange through an SdpHandshakeController and
 * reports media stream changes to a StreamListener. Remote offers and answers both go to the
 * controller's handleRemoteDescription, and a local offer is created only when renegotiation asks
 * for one, as addStream does. While open, each instance registers a stats command under its id.
 * close clears the listener and handler, unregisters the stats command and closes the
 * PeerConnection on the core thread.
 */
package app.peer.connection

import app.handshake.listeners.LicodeHandshakeListener
import app.handshake.listeners.StreamListener
import app.handshake.sdp.SdpHandshake
import app.handshake.sdp.SdpHandshakeController
import app.observer.util.executeLocked
import com.privator.core_av.Stream
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.utils.logging.InternalStatsLogger
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver

class LicodePeerConnection(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    withAudio: Boolean,
    withVideo: Boolean,
    bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
    /**
     * Listener of stream status: [StreamListener]
     */
    private var streamStatusListener: StreamListener?,
    /**
     * Listener of connection status: [LicodeHandshakeListener]
     */
    peerConnectionStatusListener: LicodeHandshakeListener

) : QueuingPeerObserver(stream, iceServers, peerConnectionStatusListener) {

    /**
     * Computed once on first use, so addCommand in init and removeCommand in close use the same
     * key.
     */
    val id: String by lazy { "LicodePeerConnectionStatsLog${hashCode()}" }

    internal var sdpHandler: SdpHandshake? = null

    init {
        // Each connection registers under its own id. close removes the command under this id.
        InternalStatsLogger.addCommand(id) { reporter ->
            peerConnection?.getStats(StatsObserver { reports -> reporter(reports) }, null)
        }
        // Relies on the superclass having created peerConnection; if that creation failed, the !!
        // throws NullPointerException and construction fails.
        this.sdpHandler = SdpHandshakeController(peerConnection!!, createOfferConstraints(withAudio, withVideo), bandwidthStrategy, this)
    }

    override fun onTrack(rtpTransceiver: RtpTransceiver?) { }

    override fun handleRenegotiation(shouldCreateOffer: Boolean) {
        // A false argument does nothing, so only a caller asking for an offer starts one.
        if (shouldCreateOffer) sdpHandler?.createOffer()
    }

    override fun handleAnswer(sdp: SessionDescription?) {
        sdpHandler?.handleRemoteDescription(sdp)
    }

    override fun handleOffer(sdp: SessionDescription?) {
        sdpHandler?.handleRemoteDescription(sdp)
    }

    /**
     * The media stream is stored on the calling thread before the listener is notified on the
     * executor, so the listener sees it already set.
     */
    override fun onAddStream(mediaStream: MediaStream?) {
        stream.mediaStream = mediaStream
        coreAV.executor.executeLocked {
            streamStatusListener?.onStreamAdded(stream)
        }
    }

    override fun onRemoveStream(mediaStream: MediaStream?) {
        coreAV.executor.executeLocked {
            coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream $mediaStream got removed from peerConnection")
            streamStatusListener?.onStreamRemoved(stream)
        }
    }

    fun addStream(stream: Stream, peerSocket: String?) {
        this.stream = stream
        this.peerSocket = peerSocket
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "Add stream to peerConnection")

        coreAV.coreThread.post {
            coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Adding to peerConnection stream =$stream for peerSocket= $peerSocket")

            // A stream without media is only logged; no error reaches statusListener, and the
            // offer below is still requested.
            if (stream.mediaStream == null) {
                coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream was null stream= $stream")
                return@post
            }

            try {
                peerConnection?.addStream(stream.mediaStream)
            } catch (e: Throwable) {
                coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream got removed from peerConnection")
                statusListener.onHandshakeFailed(this, "MediaStream has been disposed")
            }

        }

        // The offer is requested on the calling thread right away, without waiting for the posted
        // block above.
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "Create offer")
        handleRenegotiation(true)
    }

    override fun close(disposing: Boolean) {
        super.close(disposing)
        streamStatusListener = null
        // With sdpHandler null, later offers, answers and renegotiation requests have no effect.
        sdpHandler = null
        InternalStatsLogger.removeCommand(id)
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Disposing peerConnection...")

        // peerConnection becomes null only if close() returns without error; from then on the
        // guards in onLocalDescriptionSet and onHandshakeError drop late callbacks.
        coreAV.coreThread.post {
            try {
                peerConnection?.close()
                peerConnection = null
                coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "PeerConnection disposed")
            } catch (e: Throwable) {
                coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "PeerConnection failed to dispose ${e.localizedMessage}")
            }
        }

    }
}
