/*
 * Drives every FrameProvider through a guarded lifecycle. Each extension checks the current state,
 * sets the new one, calls the provider's own callback, then notifies the observers proxy. init
 * requires DISPOSED, so a provider that failed must be disposed before it can be initialized
 * again. dispose and fail both clear the observers after their final notification.
 */
@file:JvmName("FrameProviderKt")

package com.privator.core_av.capturer.video.provider

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.FieldProperty
import com.privator.android_common.observer.BaseObserverCollection
import app.capture.frame.FrameProviderObservers
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider.State
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/**
 * The initializer supplies DISPOSED, the only state from which init proceeds.
 */
internal var FrameProvider.mState: State by FieldProperty { State.DISPOSED }

var FrameProvider.observers: FrameProviderObservers by FieldProperty {
    val handler = WeakHandler(Looper.getMainLooper())
    val service = Executors.newSingleThreadExecutor()
    // dynamic proxy of the observer interface backed by BaseObserverCollection
    // Each observer call on this proxy is routed to a BaseObserverCollection holding a
    // main-looper handler and a single background thread.
    Proxy.newProxyInstance(
            FrameProviderObservers::class.java.classLoader,
            arrayOf<Class<*>>(FrameProviderObservers::class.java),
            BaseObserverCollection(
                    handler,
                    service
            )
    ) as FrameProviderObservers
}

fun FrameProvider.stop() {
    // Only a started provider can stop, so repeated calls do nothing.
    if (state != State.STARTED) return
    mState = State.STOPPED
    onStop()
    observers.onStop()
}

fun FrameProvider.start() {
    if (state != State.STOPPED && state != State.INITIALIZED) return
    mState = State.STARTED
    // With a default FrameQuality, this passes 640, 480 and 15.
    onStart(frameQuality.width, frameQuality.height, frameQuality.fps)
    observers.onStart()
}

fun FrameProvider.dispose() {
    // Disposing is allowed from any other state, including FAILED.
    if (state == State.DISPOSED) return
    mState = State.DISPOSED
    onDispose()
    observers.onDispose()
    observers.clear()
}

fun FrameProvider.fail(exception: FrameProvider.Exception) {
    if (state == State.FAILED) return
    mState = State.FAILED
    onFailure(exception)
    observers.onFailure(exception)
    observers.clear()
}

fun FrameProvider.init(frameDispatcher: FrameDispatcher) {
    if (state != State.DISPOSED) return
    // INITIALIZING stays visible while onInit runs. If onInit throws, the state is left at
    // INITIALIZING.
    mState = State.INITIALIZING
    onInit(frameDispatcher)
    mState = State.INITIALIZED
}
