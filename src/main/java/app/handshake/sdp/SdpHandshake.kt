/*
 * Contract for starting an offer or answering a received remote description.
 */
package app.handshake.sdp

import org.webrtc.SessionDescription

internal interface SdpHandshake {

    fun createOffer()

    fun handleRemoteDescription(sessionDescription: SessionDescription?)
}
