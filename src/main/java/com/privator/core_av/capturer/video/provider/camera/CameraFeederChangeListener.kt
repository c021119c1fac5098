package com.privator.core_av.capturer.video.provider.camera

/**
 * Told when a change of camera feeder has been tried.
 */
interface CameraFeederChangeListener {

    /**
     * @param feeder the feeder asked for
     * @param success whether the camera now uses it
     */
    fun onFeederChanged(feeder: CameraVideoFeeder, success: Boolean)
}
