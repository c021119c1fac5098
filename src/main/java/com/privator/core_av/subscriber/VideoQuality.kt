package com.privator.core_av.subscriber

/**
 * A video quality that a subscriber can ask for: see [VideoResolutionQuality] and [VideoFpsQuality].
 */
interface VideoQuality
