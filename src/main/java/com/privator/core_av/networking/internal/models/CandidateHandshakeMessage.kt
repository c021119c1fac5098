package com.privator.core_av.networking.internal.models

/**
 * An ICE candidate, sent as `{"type": "candidate", "candidate": {...}}`
 */
class CandidateHandshakeMessage(var candidate: Candidate? = null) : AbstractHandshakeMessage("candidate") {

    override fun toString() = "CandidateHandshakeMessage(candidate=$candidate)"
}
