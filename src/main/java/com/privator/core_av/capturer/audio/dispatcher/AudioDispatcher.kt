/*
 * Audio dispatcher with its own lifecycle state, held optionally by an AudioController.
 */
package com.privator.core_av.capturer.audio.dispatcher

interface AudioDispatcher {

    val state : State
    fun init()
    fun start()
    fun stop()
    fun dispose()

    enum class State {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        STOPPED,
        DISPOSED
    }

}
