package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

/**
 * Captures the local media of a [Stream] through a video and an audio controller.
 */
interface Capturer<V : VideoController<*, *>, A : AudioController> {

    val id: String

    val state: CapturerState

    /**
     * The stream fed by this capturer
     */
    val stream: Stream

    val video: V?

    val audio: A?

    /**
     * True while the capturer is running
     */
    val isRunning: Boolean
        get() = state == CapturerState.RUNNING

    fun addCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A>

    fun removeCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A>

    fun removeAllObservers()

    fun start()

    /**
     * @param options changes the default [PauseOptions] before pausing
     * @return the options applied
     */
    fun pause(options: ((PauseOptions) -> Unit)? = null): PauseOptions

    /**
     * @param options changes the default [ResumeOptions] before resuming
     * @return the options applied
     */
    fun resume(options: ((ResumeOptions) -> Unit)? = null): ResumeOptions

    fun destroy()

    /**
     * What a pause stops: video, audio or both
     */
    class PauseOptions(var pauseVideo: Boolean = true, var pauseAudio: Boolean = true)

    /**
     * What a resume restarts: video, audio or both
     */
    class ResumeOptions(var resumeVideo: Boolean = true, var resumeAudio: Boolean = true)
}
