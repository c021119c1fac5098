package app.signaling.room

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.StreamConfig

/**
 * Stream lifecycle and signaling events for a room. Streams and peer sockets are identified by
 * strings.
 */
interface StreamEventListener {

    /**
     * Triggered when a stream has been added
     *
     * @param stream the stream just added
     */
    fun onStreamAdded(stream: Stream)

    /**
     * Triggered when a stream config gets updated
     *
     * @param streamId of stream updated
     * @param streamConfig new configuration of the stream
     */
    fun onStreamConfigUpdated(streamId: String, streamConfig: StreamConfig)

    /**
     * Triggered when a stream has been removed
     *
     * @param streamId of stream disconnected
     */
    fun onStreamRemoved(streamId: String?)

    /**
     * Triggered when the connection has been reconnected
     */
    fun onReconnected()

    /**
     * Triggered on data received by peer
     * @param peerSocket id of the peerSocket
     */
    fun onDataReceived(peerSocket: String, data: String)

    /**
     * Triggered on handshake message received by erizo
     * @param peerSocket id of the peerSocket
     * @param message related to the description
     */
    fun onSignalingMessage(peerSocket: String?, message: String)

    /**
     * Triggered on connection failed
     */
    fun onConnectionFailed(reason: String?)

}
