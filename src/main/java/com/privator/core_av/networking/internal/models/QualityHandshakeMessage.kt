package com.privator.core_av.networking.internal.models

/**
 * A request for another video quality layer, sent as `{"type": "updatestream", "config": {...}}`
 */
class QualityHandshakeMessage(var config: QualityConfig? = null) : AbstractHandshakeMessage("updatestream") {

    override fun toString() = "QualityHandshakeMessage(config=$config)"
}
