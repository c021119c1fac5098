package app.peer.connection

import app.handshake.listeners.LicodeHandshakeListener
import app.observer.util.executeLocked
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/** This extension is able to queue remote candidates */
abstract class QueuingPeerObserver(stream: Stream, iceServers: List<PeerConnection.IceServer>?, peerConnectionStatusListener: LicodeHandshakeListener) : AbstractPeerConnection(stream, iceServers, peerConnectionStatusListener) {

    /**
     * Remote candidates wait here until the peer connection has a remote description, then are
     * drained in arrival order.
     */
    var candidateQueue: Queue<IceCandidate> = ConcurrentLinkedQueue()

    /**
     * Flush application candidate queue into webRTC PeerConnection
     * */
    private fun flushCandidates() {
        /* Early exit if no peer connection or no remote description */
        if (peerConnection?.remoteDescription == null) return
        /* Pairing remote SDP and existing queued ice candidates */
        while (candidateQueue.peek() != null) {
            // Queue changes are posted to coreThread, so poll returns the candidate that peek just
            // saw.
            val candidate = candidateQueue.poll()
            coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Adding remote candidate FROM queue to PeerConnection: ${candidate.sdp}")
            peerConnection?.addIceCandidate(candidate)
        }
    }

    override fun handleCandidate(candidate: Candidate?) {
        // Posted to coreThread so that queueing and flushing never interleave with the flush in
        // onHandshakeStarted or the clear in close.
        coreAV.coreThread.post {
            // End markers and blank candidates map to null and are logged and dropped, not queued.
            val iceCandidate = candidate.toIceCandidate()
            if (iceCandidate != null) {
                /* Always enqueue iceCandidate */
                val added = candidateQueue.offer(iceCandidate)
                coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Offer candidate to queue ${iceCandidate.sdp}, added: $added")
                /* Trigger flush */
                flushCandidates()
            } else coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Discarding remote candidate: $candidate")
        }
    }

    override fun onHandshakeStarted(connection: PeerConnection) {
        super.onHandshakeStarted(connection)
        /* Owning Peer Connection */
        if (peerConnection != connection) return
        // Flushes candidates that arrived before the remote description was set. Events for a
        // connection other than the owned one are ignored.
        coreAV.coreThread.post {
            /* Trigger flush */
            flushCandidates()
        }
    }

    /** Drop not consumed remote candidates */
    override fun close(disposing: Boolean) {
        /* Clear Ice candidate queue */
        coreAV.coreThread.post {
            // Cleared on coreThread, the same thread that fills and drains the queue.
            candidateQueue.clear()
        }
    }

    override fun onRenegotiationNeeded() {
        coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = "PeerConnection requested a new renegotiation, should not happen")
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        /* Log state change */
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "PeerConnection onConnectionChange state = $state")
        when (state) {
            // The isConnected check makes repeated CONNECTED reports notify onHandshakeStarted
            // once. CLOSED notifies onHandshakeEnded only after such a notification.
            PeerConnection.PeerConnectionState.CONNECTED -> coreAV.mainThread.post {
                /* Early exit */
                if (this.isConnected) return@post
                /* Set flow status */
                this.isConnected = true
                /* Notify that the stream is flowing */
                statusListener.onHandshakeStarted(this)
            }
            PeerConnection.PeerConnectionState.CLOSED -> coreAV.mainThread.post {
                /* Early exit */
                if (!this.isConnected) return@post
                /* Set flow status */
                this.isConnected = false
                /* Notify that the stream has stopped flowing */
                statusListener.onHandshakeEnded(this)
            }
            // FAILED always notifies, even without a prior CONNECTED. It also resets the flag, so
            // a later CONNECTED notifies again.
            PeerConnection.PeerConnectionState.FAILED -> coreAV.mainThread.post {
                /* Reset flow status */
                this.isConnected = false
                /* Notify of the error and propagate to upper layers */
                statusListener.onHandshakeFailed(this, "PeerConnection failed")
            }
            else -> {}
        }
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Sending iceCandidate: ${candidate?.sdp}")
        /* candidate MAY be null to mark the end of the candidate sequence  */
        sendCandidate(candidate.toCandidate())
    }

    /**
     * COMPLETE sends the end Candidate, the same marker that onIceCandidate sends for a null
     * candidate.
     */
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Ice Gathering state change: $state")
        /* PeerConnection candidate gathering ended, without remote trickle-candidate enabled,
        * signal that PeerConnection has pooled all the candidates associated to current local SDP */
        if (state == PeerConnection.IceGatheringState.COMPLETE) sendCandidate(null.toCandidate())
    }

    /**
     * Only ICE FAILED is reported, through the core executor; other states are only logged.
     */
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "PeerConnection state change: $state")
        /* Error while stacking candidates */
        if (state == PeerConnection.IceConnectionState.FAILED) coreAV.executor.executeLocked {
            reportError("PeerConnection error while exchanging ice candidates")
        }
    }

    /* Not relevant events */
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) = Unit
    override fun onStandardizedIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
    override fun onDataChannel(dc: DataChannel?) = Unit

    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Signaling state change: $state")
    }
}
