@file:JvmName("VideoControllerKt")

package com.privator.core_av.capturer.video

import com.privator.android_common.FieldProperty
import com.privator.core_av.capturer.video.VideoController.State

internal var VideoController<*, *>.mState: VideoController.State by FieldProperty { VideoController.State.DISPOSED }

/**
 * Observers are per controller and are emptied on dispose and on fail.
 */
var VideoController<*, *>.observers: VideoControllerObserverCollection by FieldProperty { VideoControllerObserverCollection() }

/**
 * Call this method to allocate resources needed by the controller to function
 */
fun VideoController<*, *>.init() {

    if (mState != State.DISPOSED) return

    // Observers see INITIALIZING before onInit runs and INITIALIZED after it returns.
    mState = State.INITIALIZING

    observers.onStateChanged(mState)

    onInit()

    mState = State.INITIALIZED

    observers.onStateChanged(mState)
}

/**
 * Call this method when you want to start the capture.
 */
fun VideoController<*, *>.start() {

    // FAILED, INITIALIZING and DISPOSED controllers cannot be started.
    if (mState != State.STOPPED && mState != State.INITIALIZED) return

    mState = State.STARTED

    onStart()

    // Observers are told only after onStart returns.
    observers.onStateChanged(mState)
}

/**
 * Call this method when you want to stop the capture.
 */
fun VideoController<*, *>.stop() {

    if (mState != State.STARTED) return

    mState = State.STOPPED

    onStop()

    observers.onStateChanged(mState)
}

/**
 * Call this method to release allocated resources for the capture process. This call is irreversible.
 *
 */
fun VideoController<*, *>.dispose() {

    // A FAILED controller can still be disposed, but its observers were already cleared by fail.
    if (mState == State.DISPOSED) return

    mState = State.DISPOSED

    onDispose()

    observers.onStateChanged(mState)

    // Clearing follows the final notification, so observers still receive DISPOSED.
    observers.clear()
}

/**
 * Triggers the fail process
 *
 */
fun VideoController<*, *>.fail() {

    // Runs from any other state, DISPOSED included; afterwards init and start return early until
    // dispose.
    if (mState == State.FAILED) return

    mState = State.FAILED

    onFailure()

    observers.onStateChanged(mState)

    observers.clear()
}
