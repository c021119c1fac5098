/*
 * Handles the offering side of an SDP exchange. An offer is created, transformed by the base class
 * for bandwidth and audio codec, and set as the local description. The listener then gets
 * onLocalDescriptionSet or onHandshakeError.
 */
package app.handshake.sdp

import app.handshake.listeners.PeerConnectionHandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class OfferSdpObserver(offerPeerConnection : PeerConnection,
                                private val offerConstraints: MediaConstraints,
                                bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
                                handshakeListener: PeerConnectionHandshakeListener) : BaseSdpObserver(offerPeerConnection, bandwidthStrategy, handshakeListener) {

    /**
     * Create an offer
     * @param description SessionDescription
     */
    override fun processSessionDescription(description: SessionDescription?) {
        privatorCore.logger?.info(CoreLogger.PEER_CONNECTION, message = "Create offer")
        privatorCore.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Create offer with constraints=$offerConstraints")
        // The description argument is ignored; createOffer reports back through onCreateSuccess or
        // onCreateFailure.
        peerConnection.createOffer(this, offerConstraints)
    }

    /**
     * Set the created offer as the local description
     * @param description SessionDescription
     */
    override fun applyLocalDescription(description: SessionDescription?) {
        privatorCore.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set created-offer as local description")
        privatorCore.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set created-offer as local description for ${description?.description}")
        // Success lands in onSetSuccess with isRemoteDescription false, which applies the audio
        // bitrate cap and calls onLocalDescriptionSet.
        peerConnection.setLocalDescription(this, description)
    }

    /**
     * Reached only when isRemoteDescription is true, which the offer path never sets.
     */
    override fun createAnswerIfNeeded(description: SessionDescription?) {
        // do nothing
    }

}
