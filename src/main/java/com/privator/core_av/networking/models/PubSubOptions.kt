package com.privator.core_av.networking.models

/**
 * Which tracks a publisher sends or a subscriber receives, and which of them are muted
 */
data class PubSubOptions(var withAudio: Boolean = true, var withVideo: Boolean = true, var muteStream: MuteStreamOption? = null)
