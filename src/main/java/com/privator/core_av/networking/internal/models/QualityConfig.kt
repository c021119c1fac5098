package com.privator.core_av.networking.internal.models

/**
 * The quality layer a subscriber asks for
 */
data class QualityConfig(var qualityLayer: QualityLayer? = null)
