package com.privator.core_av.capturer.video

/**
 * Receives the result of a single frame capture.
 */
interface CaptureFrameListener {

    /**
     * @param frame the captured frame
     */
    fun onSuccess(frame: YuvFrame)

    /**
     * @param message why the capture failed
     */
    fun onError(message: String)
}
