package app.handshake.listeners

import com.privator.core_av.Stream

/**
 * Notifies when a new stream is created or removed on the peer connection
 */
interface StreamListener {

    fun onStreamRemoved(stream: Stream) {}

    /**
     * Both callbacks receive the stream concerned.
     */
    fun onStreamAdded(stream: Stream) {}
}
