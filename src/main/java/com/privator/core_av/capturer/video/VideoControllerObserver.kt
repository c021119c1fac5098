package com.privator.core_av.capturer.video

/**
 * Told about the state changes of a [VideoController].
 */
interface VideoControllerObserver {

    fun onStateChanged(state: VideoController.State)
}
