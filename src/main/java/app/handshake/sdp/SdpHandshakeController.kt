/*
 * Starts each SDP exchange step by building a fresh offer or answer observer over the same peer
 * connection, constraints, bandwidth strategy and listener; results arrive through the listener.
 */
package app.handshake.sdp

import app.handshake.listeners.PeerConnectionHandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class SdpHandshakeController(val peerConnection: PeerConnection,
                                      val mediaConstraints: MediaConstraints,
                                      val bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
                                      val listener: PeerConnectionHandshakeListener) : SdpHandshake {

    /**
     * Create offer for the local
     */
    override fun createOffer() {
        // No description is passed, so the observer treats the step as local and goes straight to
        // createOffer.
        OfferSdpObserver(peerConnection, mediaConstraints, bandwidthStrategy, listener).handleSessionDescription()
    }

    /**
     * Handle remote description
     *
     * @param remoteSessionDescription SessionDescription
     */
    override fun handleRemoteDescription(remoteSessionDescription: SessionDescription?) {
        // mediaConstraints are reused as the answer constraints, and a new observer keeps this
        // exchange's state apart from earlier ones.
        AnswerSdpObserver(peerConnection, mediaConstraints, bandwidthStrategy, listener).handleSessionDescription(remoteSessionDescription)
    }

}
