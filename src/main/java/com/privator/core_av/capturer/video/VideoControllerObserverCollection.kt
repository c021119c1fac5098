package com.privator.core_av.capturer.video

import com.privator.android_common.observer.ObserverCollection
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The observers of one video controller. A state change is passed at once, on the calling thread,
 * to the observers registered when it happened; observers may add or remove observers meanwhile.
 */
class VideoControllerObserverCollection : ObserverCollection<VideoControllerObserver>, VideoControllerObserver {

    private val observers = CopyOnWriteArrayList<VideoControllerObserver>()

    /** Adds the observer unless it is already there. */
    override fun add(observer: VideoControllerObserver) {
        observers.addIfAbsent(observer)
    }

    override fun remove(observer: VideoControllerObserver) {
        observers.remove(observer)
    }

    override fun clear() {
        observers.clear()
    }

    override fun onStateChanged(state: VideoController.State) {
        observers.forEach { it.onStateChanged(state) }
    }
}
