package com.privator.core_av.networking.internal.models

/**
 * The mute and screen-share state of a published stream
 */
data class StreamConfig(var audioMuted: Boolean = false, var videoMuted: Boolean = false, var screen: Boolean = false)
