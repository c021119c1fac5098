package com.privator.core_av.capturer

import app.observer.ObserverRegistry
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

/**
 * The observers of a capturer. Each call is passed on, on the main thread, to the observers
 * registered when it was made.
 */
class CapturerObservable<V : VideoController<*, *>, A : AudioController> : ObserverRegistry<CapturerObserver<V, A>>(), CapturerObserver<V, A> {

    override fun onCapturerStarted(capturer: Capturer<V, A>, stream: Stream) = notifyObservers { it.onCapturerStarted(capturer, stream) }

    override fun onCapturerPaused(capturer: Capturer<V, A>) = notifyObservers { it.onCapturerPaused(capturer) }

    override fun onCapturerResumed(capturer: Capturer<V, A>) = notifyObservers { it.onCapturerResumed(capturer) }

    override fun onCapturerError(capturer: Capturer<V, A>, error: CapturerException) = notifyObservers { it.onCapturerError(capturer, error) }

    override fun onCapturerDestroyed(capturer: Capturer<V, A>) = notifyObservers { it.onCapturerDestroyed(capturer) }
}
