/*
 * Declares a dispatcher that owns a Handler and SurfaceTexture, moves through its State values via
 * init, start, stop and dispose, and receives frames through dispatch.
 */
package com.privator.core_av.capturer.video.dispatcher

import android.graphics.SurfaceTexture
import android.os.Handler
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.provider.FrameQuality

interface FrameDispatcher {

    enum class State { UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED }

    val handler: Handler

    val surfaceTexture: SurfaceTexture

    val state: State

    var frameQuality: FrameQuality

    fun init()

    fun start()

    fun stop()

    fun dispose()

    fun dispatch(frame: YuvFrame)

    fun captureFrame(onCaptureFrameListener: CaptureFrameListener)
}
