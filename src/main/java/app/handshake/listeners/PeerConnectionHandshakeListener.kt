package app.handshake.listeners

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Callbacks from BaseSdpObserver, always delivered on the core executor.
 */
interface PeerConnectionHandshakeListener {

    /**
     * Fired once the remote description is set, before any answer is created.
     */
    fun onHandshakeStarted(peerConnection: PeerConnection)

    /**
     * BaseSdpObserver never calls this with a null description; a null one is reported through
     * onHandshakeError instead.
     */
    fun onLocalDescriptionSet(peerConnection: PeerConnection, description : SessionDescription?)

    fun onHandshakeError(peerConnection: PeerConnection, message: String)
}
