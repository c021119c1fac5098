package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

/**
 * An SDP offer, sent as `{"type": "offer", "sdp": "..."}`
 */
class OfferHandshakeMessage(var sdp: String? = null) : AbstractHandshakeMessage("offer") {

    /**
     * The offer as a WebRTC description, null without sdp text
     */
    val sessionDescription: SessionDescription?
        get() = sdp?.let { SessionDescription(SessionDescription.Type.OFFER, it) }

    override fun toString() = "OfferHandshakeMessage(sdp=$sdp)"
}
