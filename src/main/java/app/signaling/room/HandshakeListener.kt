package app.signaling.room

import app.connection.ConnectionObserverCollection
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig

/**
 * A [RoomSignalingListener] that also collects other listeners: each callback is passed on to every
 * collected listener. Subclasses that override a callback call super to keep passing it on.
 */
open class HandshakeListener : ConnectionObserverCollection<RoomSignalingListener>(), RoomSignalingListener {

    /**
     * A remote peer asked for the published stream [streamId]; relay rooms only
     */
    open fun onReadyToStream(streamId: String, peerSocket: String) {
        collected.forEach { (it as? HandshakeListener)?.onReadyToStream(streamId, peerSocket) }
    }

    /**
     * The remote peer [peerSocket] left the published stream [streamId]; relay rooms only
     */
    open fun onStreamDisconnected(streamId: String?, peerSocket: String) {
        collected.forEach { (it as? HandshakeListener)?.onStreamDisconnected(streamId, peerSocket) }
    }

    override fun onConnected() = notifyConnected()

    override fun onReconnecting() = notifyReconnecting()

    override fun onDisconnected() = notifyDisconnected()

    override fun onHandshakeMessage(message: LicodeHandshakeMessage) = collected.forEach { it.onHandshakeMessage(message) }

    override fun onStreamAdded(stream: Stream) = collected.forEach { it.onStreamAdded(stream) }

    override fun onStreamConfigUpdated(streamId: String, streamConfig: StreamConfig) = collected.forEach { it.onStreamConfigUpdated(streamId, streamConfig) }

    override fun onStreamRemoved(streamId: String?) = collected.forEach { it.onStreamRemoved(streamId) }

    override fun onReconnected() = collected.forEach { it.onReconnected() }

    override fun onDataReceived(peerSocket: String, data: String) = collected.forEach { it.onDataReceived(peerSocket, data) }

    override fun onSignalingMessage(peerSocket: String?, message: String) = collected.forEach { it.onSignalingMessage(peerSocket, message) }

    override fun onConnectionFailed(reason: String?) = collected.forEach { it.onConnectionFailed(reason) }

    override fun onRoomJoined(roomProperties: RoomProperties, remoteStreams: HashMap<String, Stream>) = collected.forEach { it.onRoomJoined(roomProperties, remoteStreams) }

    override fun onRoomError(reason: String) = collected.forEach { it.onRoomError(reason) }
}
