package com.privator.core_av.networking.internal.models

/**
 * A handshake message; its JSON [type] ("offer", "answer", "candidate", "updatestream", ...) selects
 * the concrete class when it is read.
 */
abstract class AbstractHandshakeMessage(var type: String? = null)
