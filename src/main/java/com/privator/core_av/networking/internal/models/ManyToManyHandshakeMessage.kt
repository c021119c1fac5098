package com.privator.core_av.networking.internal.models

/**
 * Any other message of a routed room (only its type is kept)
 */
class ManyToManyHandshakeMessage : AbstractHandshakeMessage() {

    override fun toString() = "ManyToManyHandshakeMessage(type=$type)"
}
