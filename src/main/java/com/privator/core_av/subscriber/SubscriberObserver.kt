package com.privator.core_av.subscriber

/**
 * Told about the life of a [Subscriber].
 */
interface SubscriberObserver {

    fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState)

    /**
     * @param connected whether the subscriber has a live connection to the room
     */
    fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean)

    /**
     * The remote stream has arrived
     */
    fun onLocalSubscriberAdded(subscriber: Subscriber)

    /**
     * @param value what went wrong
     */
    fun onLocalSubscriberError(subscriber: Subscriber, value: String)

    fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean)

    fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean)

    /**
     * @param started whether the remote stream is now a screen share
     */
    fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean)
}
