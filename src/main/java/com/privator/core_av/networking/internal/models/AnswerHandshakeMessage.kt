package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

/**
 * An SDP answer, sent as `{"type": "answer", "sdp": "..."}`
 */
class AnswerHandshakeMessage(var sdp: String? = null) : AbstractHandshakeMessage("answer") {

    /**
     * The answer as a WebRTC description, null without sdp text
     */
    val sessionDescription: SessionDescription?
        get() = sdp?.let { SessionDescription(SessionDescription.Type.ANSWER, it) }

    override fun toString() = "AnswerHandshakeMessage(sdp=$sdp)"
}
