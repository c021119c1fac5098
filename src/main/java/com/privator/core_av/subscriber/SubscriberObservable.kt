/*
 * The class is both the registry that holds a subscriber's observers and an observer itself. Code
 * that raises an event calls the matching method here once, and each override hands
 * notifyObservers a lambda that repeats the same call, with the same arguments, on every
 * registered observer. Adding an event means a method in SubscriberObserver and a one-line
 * forwarding override here.
 */
package com.privator.core_av.subscriber

import app.observer.ObserverRegistry

/**
 * The observers of a subscriber. Each call is passed on, on the main thread, to the observers
 * registered when it was made.
 */
class SubscriberObservable : ObserverRegistry<SubscriberObserver>(), SubscriberObserver {

    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) = notifyObservers { it.onLocalSubscriberStateChanged(subscriber, state) }

    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) = notifyObservers { it.onLocalSubscriberConnected(subscriber, connected) }

    override fun onLocalSubscriberAdded(subscriber: Subscriber) = notifyObservers { it.onLocalSubscriberAdded(subscriber) }

    override fun onLocalSubscriberError(subscriber: Subscriber, value: String) = notifyObservers { it.onLocalSubscriberError(subscriber, value) }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) = notifyObservers { it.onLocalSubscriberAudioMuted(subscriber, muted) }

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) = notifyObservers { it.onLocalSubscriberVideoMuted(subscriber, muted) }

    /**
     * Unlike the other events, this one has no counterpart in PublisherObserver; it forwards the
     * started flag unchanged like the rest.
     */
    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) = notifyObservers { it.onLocalSubscriberStartedScreenSharing(subscriber, started) }
}
