package com.privator.core_av.publisher

/**
 * Told about the life of a [Publisher].
 */
interface PublisherObserver {

    fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState)

    /**
     * @param connected whether the publisher has a live connection to the room
     */
    fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean)

    /**
     * The publisher's stream has been added to the room
     */
    fun onLocalPublisherAdded(publisher: Publisher)

    /**
     * @param value what went wrong
     */
    fun onLocalPublisherError(publisher: Publisher, value: String)

    fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean)

    fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean)
}
