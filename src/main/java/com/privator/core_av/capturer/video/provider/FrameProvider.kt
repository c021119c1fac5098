/*
 * Declares the callbacks a frame source implements. Its state getter reads mState, which the
 * lifecycle extensions set before calling each callback.
 */
package com.privator.core_av.capturer.video.provider

import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher

interface FrameProvider {

    enum class State { DISPOSED, FAILED, INITIALIZING, INITIALIZED, STARTED, STOPPED }

    open class Exception(message: String) : RuntimeException(message)

    var frameQuality: FrameQuality

    val state: State
        get() = mState

    fun onInit(frameDispatcher: FrameDispatcher)

    fun onStart(width: Int, height: Int, fps: Int)

    fun onStop()

    fun onDispose()

    fun onFailure(exception: Exception)

    fun captureFrame(onCaptureFrameListener: CaptureFrameListener)
}
