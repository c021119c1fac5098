package app.signaling.room

import app.connection.ConnectionObserver
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.RoomProperties

/**
 * Combines connection, handshake and stream events for one room signaling session.
 */
interface RoomSignalingListener : ConnectionObserver, HandshakeMessageListener, StreamEventListener {

    /**
     * Triggered when the connection has been set up
     *
     * @param roomProperties the room properties received from server
     * @param remoteStreams the remote streams
     */
    fun onRoomJoined(roomProperties: RoomProperties, remoteStreams: HashMap<String, Stream>)

    /**
     * Triggered when the connection failed
     *
     * @param reason the  reason of the failure
     */
    fun onRoomError(reason: String)
}
