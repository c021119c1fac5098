/*
 * Handles the receiving side of an SDP exchange. The remote description is set first; unless it is
 * itself an answer, an answer is then created, transformed by the base class and set locally. Each
 * WebRTC step calls back into BaseSdpObserver, whose isRemoteDescription flag decides whether a
 * successful set leads to answering or to reporting the local description.
 */
package app.handshake.sdp

import app.handshake.listeners.PeerConnectionHandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Sdp observer that answers a received remote description.
 */
internal class AnswerSdpObserver(answerPeerConnection : PeerConnection,
                                 private val answerConstraints: MediaConstraints,
                                 bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
                                 handshakeListener: PeerConnectionHandshakeListener) : BaseSdpObserver(answerPeerConnection, bandwidthStrategy, handshakeListener) {

    /**
     * Set the received description as the remote description
     * @param description SessionDescription
     */
    override fun processSessionDescription(description: SessionDescription?) {
        privatorCore.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set received-${description?.type} as remote description")
        privatorCore.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set received-${description?.type} as remote description for ${description?.description}")
        // The untransformed description is set here, while the base class keeps its munged copy in
        // localDescription for createAnswerIfNeeded.
        peerConnection.setRemoteDescription(this, description)
    }

    /**
     * Create an answer unless the description is already an answer
     * @param description SessionDescription
     */
    override fun createAnswerIfNeeded(description: SessionDescription?) {
        // Here description is the stored localDescription. If its type is ANSWER, this side sent
        // the offer, so the exchange ends after onHandshakeStarted.
        if (description?.type == SessionDescription.Type.ANSWER) return
        privatorCore.logger?.info(CoreLogger.PEER_CONNECTION, message = "Create answer")
        privatorCore.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Create answer with constraints=$answerConstraints")
        // The result comes back to onCreateSuccess, which munges it and calls
        // applyLocalDescription.
        peerConnection.createAnswer(this, answerConstraints)
    }

    /**
     * Set the created answer as the local description
     * @param description SessionDescription
     */
    override fun applyLocalDescription(description: SessionDescription?) {
        privatorCore.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set created-answer as local description")
        privatorCore.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set created-answer as local description for ${description?.description}")
        // isRemoteDescription is false by now, so success caps the audio bitrate and reports
        // onLocalDescriptionSet.
        peerConnection.setLocalDescription(this, description)
    }

}
