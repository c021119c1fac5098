package com.privator.core_av.networking.internal.models

/**
 * An ICE candidate as sent over signaling; candidate "end" marks the end of gathering
 */
data class Candidate(var sdpMLineIndex: Int = 0, var sdpMid: String? = null, var candidate: String? = null)
