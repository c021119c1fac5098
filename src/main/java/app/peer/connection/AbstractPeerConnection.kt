/*
 * Wraps a WebRTC PeerConnection for one stream and routes handshake traffic between it and a
 * listener. Incoming signaling enters through handleHandshakeMessage, which records the peer
 * socket and dispatches offers, answers and candidates to the abstract handlers that subclasses
 * implement. Local descriptions and candidates go back to statusListener as messages tagged with
 * the stream id and the latest peer socket, and errors end in onHandshakeFailed. The connection is
 * created once in the constructor, and callbacks from any other PeerConnection are ignored.
 */
package app.peer.connection

import app.handshake.listeners.LicodeHandshakeListener
import app.handshake.listeners.PeerConnectionHandshakeListener
import app.observer.util.executeLocked
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

abstract class AbstractPeerConnection(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    peerConnectionStatusListener: LicodeHandshakeListener
) : PeerConnection.Observer, PeerConnectionHandshakeListener {

    internal abstract fun handleOffer(sdp: SessionDescription?)

    internal abstract fun handleAnswer(sdp: SessionDescription?)

    internal abstract fun handleCandidate(candidate: Candidate?)

    internal abstract fun handleRenegotiation(shouldCreateOffer: Boolean)

    internal abstract fun close(disposing: Boolean = true)

    internal var isConnected = false

    /**
     * Throws NullPointerException at construction if PrivatorCoreAV has no instance.
     */
    internal val coreAV: PrivatorCoreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV

    var peerConnection: PeerConnection? = null

    /**
     * Overwritten by each incoming handshake message, so outgoing messages carry the socket of the
     * most recent one, or null before any arrives.
     */
    var peerSocket: String? = null

    /**
     * LicodePeerConnection.addStream replaces it, and each outgoing message reads stream.streamId
     * when it is built.
     */
    var stream: Stream

    /**
     * Listener of connection
     */
    var statusListener: LicodeHandshakeListener = peerConnectionStatusListener

    /**
     * Runs after the property initializers above, so coreAV and statusListener are already set
     * when it logs or reports. Subclass init blocks run after this one and can read
     * peerConnection.
     */
    init {
        this.stream = stream

        try {
            coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Creating peerConnection...")
            // peerConnection is still null at this point, so the factory is always called. If
            // creation fails, nothing is thrown to the caller: the error is reported on the core
            // executor and peerConnection stays null.
            peerConnection = peerConnection ?: coreAV.peerConnectionFactory.createPeerConnection(iceServers, this)
            coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "PeerConnection created")
        } catch (e: Throwable) {
            coreAV.executor.executeLocked {
                reportError("Failed to create a peerConnection")
            }
        }
    }

    fun handleHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
        val message = licodeHandshakeMessage.msg
        peerSocket = licodeHandshakeMessage.peerSocket
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Received a licodeHandshakeMessage...")
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Received licodeHandshakeMessage for peerSocket= $peerSocket  with content= $message")

        // Any other message type matches no branch and is dropped after being logged.
        when (message) {
            is AnswerHandshakeMessage -> handleAnswer(message.sessionDescription)
            is OfferHandshakeMessage -> handleOffer(message.sessionDescription)
            is CandidateHandshakeMessage -> handleCandidate(message.candidate)
        }
    }

    internal open fun sendCandidate(candidate: Candidate) {
        // Candidates reach the listener on the core executor, while local descriptions in
        // onLocalDescriptionSet arrive on the calling thread.
        coreAV.executor.executeLocked {
            statusListener.onMessageReady(this, LicodeHandshakeMessage(stream.streamId, candidate, peerSocket))
        }
    }

    override fun onHandshakeStarted(peerConnection: PeerConnection) {
    }

    override fun onLocalDescriptionSet(peerConnection: PeerConnection, description: SessionDescription?) {
        // Callbacks from a PeerConnection other than the current one are dropped; for example,
        // once peerConnection has been set to null, every callback fails this check.
        if (peerConnection != this.peerConnection) return
        this.statusListener.onMessageReady(this, LicodeHandshakeMessage(stream.streamId, description, peerSocket))
    }

    override fun onHandshakeError(peerConnection: PeerConnection, reason: String) {
        // Uses the same guard as onLocalDescriptionSet, so errors from a released connection never
        // reach the listener.
        if (peerConnection != this.peerConnection) return
        reportError(reason)
    }

    /**
     * Open so subclasses can extend it; the base version only forwards the reason to
     * onHandshakeFailed.
     */
    open fun reportError(reason: String) {
        statusListener.onHandshakeFailed(this, reason)
    }
}
