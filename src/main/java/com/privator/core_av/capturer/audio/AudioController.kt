/*
 * Audio capture hooks; each matching extension checks the current state and updates it before
 * calling its hook.
 */
package com.privator.core_av.capturer.audio

import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher

interface AudioController {

    val audioDispatcher: AudioDispatcher?

    var audioEnabled: Boolean

    fun onInit()
    fun onStart()
    fun onStop()
    fun onDispose()

    /**
     * Starts as DISPOSED, so start has no effect until init runs.
     */
    val state: State get() = mState

    enum class State {
        DISPOSED,
        INITIALIZED,
        STARTED,
        STOPPED
    }
}
