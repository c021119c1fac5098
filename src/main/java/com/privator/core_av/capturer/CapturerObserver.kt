/*
 * Lifecycle callbacks of a capturer; CapturerObservable implements this interface too and relays
 * each call to its registered observers.
 */
package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

/**
 * Told about the lifecycle of a [Capturer].
 */
interface CapturerObserver<V : VideoController<*, *>, A : AudioController> {

    fun onCapturerStarted(capturer: Capturer<V, A>, stream: Stream)

    fun onCapturerPaused(capturer: Capturer<V, A>)

    fun onCapturerResumed(capturer: Capturer<V, A>)

    /**
     * Failures arrive as a CapturerException with a message.
     */
    fun onCapturerError(capturer: Capturer<V, A>, error: CapturerException)

    fun onCapturerDestroyed(capturer: Capturer<V, A>)
}
