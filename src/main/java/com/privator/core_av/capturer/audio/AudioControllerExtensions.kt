@file:JvmName("AudioControllerKt")

package com.privator.core_av.capturer.audio

import com.privator.android_common.FieldProperty
import com.privator.core_av.capturer.audio.AudioController.State

/**
 * Kept per instance; it starts as DISPOSED, so init is the only step that does anything on a new
 * controller.
 */
internal var AudioController.mState: AudioController.State by FieldProperty { AudioController.State.DISPOSED }

/**
 * Call this method to allocate resources needed by the controller to function
 */
fun AudioController.init() {

    // A second init without an intervening dispose is ignored.
    if (state != State.DISPOSED) return

    // State is set before the hook, so a re-entrant call from onInit returns early.
    mState = State.INITIALIZED
    onInit()
}

/**
 * Call this method when you want to start the capture.
 */
fun AudioController.start() {

    // Runs from INITIALIZED or STOPPED; calls before init or while started are ignored.
    if (state == State.DISPOSED || state == State.STARTED) return

    mState = State.STARTED
    onStart()
}

/**
 * Call this method when you want to stop the capture.
 */
fun AudioController.stop() {

    if (state != State.STARTED) return

    mState = State.STOPPED
    onStop()
}

/**
 * Call this method to release allocated resources for the capture process. This call is irreversible.
 *
 */
fun AudioController.dispose() {

    // After dispose, init is accepted again because the state is back to DISPOSED.
    if (state == State.DISPOSED) return

    mState = State.DISPOSED
    onDispose()
}
