package com.privator.core_av.networking.models

/**
 * Which tracks of a stream start muted
 */
data class MuteStreamOption(var audio: Boolean = false, var video: Boolean = false)
