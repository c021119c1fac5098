package com.privator.core_av.capturer

import app.observer.ObserverRegistry
import app.observer.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

/**
 * The observers of a capturer. Each call is passed on, on the main thread, to the observers
 * registered when it was made.
 */
class CapturerObservable<V : VideoController<*, *>, A : AudioController> : ObserverRegistry<CapturerObserver<V, A>>(), CapturerObserver<V, A> {

    /**
     * The list is read on the executor that applies additions and removals, so earlier calls
     * count; the observers are then called on the main thread.
     */
    private fun notifyObservers(call: (CapturerObserver<V, A>) -> Unit) {
        coreAV.executor.executeOnMain {
            val current = observers.toList()
            coreAV.mainThread.post { current.forEach(call) }
        }
    }

    override fun onCapturerStarted(capturer: Capturer<V, A>, stream: Stream) = notifyObservers { it.onCapturerStarted(capturer, stream) }

    override fun onCapturerPaused(capturer: Capturer<V, A>) = notifyObservers { it.onCapturerPaused(capturer) }

    override fun onCapturerResumed(capturer: Capturer<V, A>) = notifyObservers { it.onCapturerResumed(capturer) }

    override fun onCapturerError(capturer: Capturer<V, A>, error: CapturerException) = notifyObservers { it.onCapturerError(capturer, error) }

    override fun onCapturerDestroyed(capturer: Capturer<V, A>) = notifyObservers { it.onCapturerDestroyed(capturer) }
}
