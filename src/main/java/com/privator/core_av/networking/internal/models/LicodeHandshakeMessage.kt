package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

/**
 * A handshake message with its stream and, in relay rooms, the socket of the remote peer:
 * `{"streamId": "...", "peerSocket": "...", "msg": {"type": ...}}`
 */
class LicodeHandshakeMessage() {

    var streamId: String? = null

    var msg: AbstractHandshakeMessage? = null

    var peerSocket: String? = null

    constructor(streamId: String?, candidate: Candidate, peerSocket: String?) : this() {
        this.streamId = streamId
        this.msg = CandidateHandshakeMessage(candidate)
        this.peerSocket = peerSocket
    }

    /**
     * An offer description becomes an [OfferHandshakeMessage], any other an [AnswerHandshakeMessage].
     */
    constructor(streamId: String?, description: SessionDescription?, peerSocket: String?) : this() {
        this.streamId = streamId
        this.msg = description?.let {
            if (it.type == SessionDescription.Type.OFFER) OfferHandshakeMessage(it.description)
            else AnswerHandshakeMessage(it.description)
        }
        this.peerSocket = peerSocket
    }

    override fun toString() = "LicodeHandshakeMessage(streamId=$streamId, peerSocket=$peerSocket, msg=$msg)"
}
