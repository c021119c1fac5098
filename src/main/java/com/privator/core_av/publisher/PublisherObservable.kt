package com.privator.core_av.publisher

import app.observer.ObserverRegistry

/**
 * The observers of a publisher. Each call is passed on, on the main thread, to the observers
 * registered when it was made.
 */
class PublisherObservable : ObserverRegistry<PublisherObserver>(), PublisherObserver {

    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) = notifyObservers { it.onLocalPublisherStateChanged(publisher, state) }

    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) = notifyObservers { it.onLocalPublisherConnected(publisher, connected) }

    override fun onLocalPublisherAdded(publisher: Publisher) = notifyObservers { it.onLocalPublisherAdded(publisher) }

    override fun onLocalPublisherError(publisher: Publisher, value: String) = notifyObservers { it.onLocalPublisherError(publisher, value) }

    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) = notifyObservers { it.onLocalPublisherAudioMuted(publisher, muted) }

    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) = notifyObservers { it.onLocalPublisherVideoMuted(publisher, muted) }
}
