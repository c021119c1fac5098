package com.privator.core_av.capturer.video.provider

/**
 * Told about the lifecycle of a [FrameProvider].
 */
interface FrameProviderObserver {

    fun onStart()

    fun onStop()

    fun onDispose()

    fun onFailure(error: FrameProvider.Exception)
}
