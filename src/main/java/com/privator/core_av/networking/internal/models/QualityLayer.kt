package com.privator.core_av.networking.internal.models

import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality

/**
 * A video layer: frame rate and resolution
 */
data class QualityLayer(var fps: VideoFpsQuality = VideoFpsQuality.AUTO, var resolution: VideoResolutionQuality = VideoResolutionQuality.AUTO)
