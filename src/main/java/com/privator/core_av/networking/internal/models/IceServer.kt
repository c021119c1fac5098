package com.privator.core_av.networking.internal.models

/**
 * A STUN/TURN server given by the room
 */
data class IceServer(var url: String? = null, var username: String? = null, var credential: String? = null)
