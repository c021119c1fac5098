package app.signaling.room

import app.connection.ConnectionState
import app.connection.SocketConnection
import app.connection.emitEvent
import app.connection.emitWithAck
import app.connection.emitWithFalseAck
import app.connection.emitWithPayloadAck
import app.connection.emitWithSuccessAck
import app.connection.toPublishedStreamDescription
import app.connection.toRoomPublishedStreamDescription
import app.connection.toStream
import app.connection.waitFor
import app.peer.connection.toPeerIceServers
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomUser
import com.privator.core_av.utils.logging.CoreLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * The socket.io client of one room. Once the socket is connected it joins the room with the token and
 * becomes CONNECTED; room events reach the [observers] and request results reach their callbacks, all on
 * the main thread.
 *
 * @param roomInfo the room to join
 */
class LicodeSignalingClient(val roomInfo: RoomInfo) : SocketConnection<RoomSignalingListener, HandshakeListener>(), StreamRoomListener {

    override val url: String = roomInfo.url

    override val path: String? = null

    override val query: String = ""

    override val reconnectionAttempts: Int = RECONNECTION_ATTEMPTS

    override var observers: HandshakeListener = HandshakeListener()

    /**
     * Ids of the streams this client published, to tell them from the subscribed ones
     */
    private val publishedStreamIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        registerListeners()
    }

    override fun addObserver(observer: RoomSignalingListener) = observers.add(observer)

    override fun removeObserver(observer: RoomSignalingListener) = observers.remove(observer)

    override fun registerListeners() {
        super.registerListeners()
        socket?.run {
            waitFor<PublishedStreamDescription>(SignalingEvents.ON_ADD_STREAM, {
                val stream = toStream(it)
                runOnMainThread { observers.onStreamAdded(stream) }
            })
            waitFor<RoomEvent>(SignalingEvents.ON_REMOVE_STREAM, {
                runOnMainThread { observers.onStreamRemoved(it.streamId) }
            })
            waitFor<RoomEvent>(SignalingEvents.ON_UPDATE_STREAM_CONFIG, {
                val streamId = it.streamId!!
                val config = it.config ?: StreamConfig()
                runOnMainThread { observers.onStreamConfigUpdated(streamId, config) }
            })
            waitFor<RoomEvent>(SignalingEvents.CONNECTION_FAILED, {
                runOnMainThread { observers.onConnectionFailed(it.streamId) }
            })
            on(SignalingEvents.RECONNECTED) {
                runOnMainThread { observers.onReconnected() }
            }
            waitFor<LicodeHandshakeMessage>(SignalingEvents.SIGNALING_MESSAGE_ERIZO, {
                val text = av.gson.toJson(it)
                runOnMainThread {
                    observers.onSignalingMessage(it.peerSocket, text)
                    observers.onHandshakeMessage(it)
                }
            })
            waitFor<LicodeHandshakeMessage>(SignalingEvents.SIGNALING_MESSAGE_PEER, {
                runOnMainThread { observers.onHandshakeMessage(it) }
            })
            waitFor<RoomEvent>(SignalingEvents.PUBLISH_ME, {
                val streamId = it.streamId!!
                val peerSocket = it.peerSocket!!
                runOnMainThread { observers.onReadyToStream(streamId, peerSocket) }
            })
            waitFor<RoomEvent>(SignalingEvents.UNPUBLISH_ME, {
                val peerSocket = it.peerSocket!!
                runOnMainThread { observers.onStreamDisconnected(it.streamId, peerSocket) }
            })
            waitFor<RoomEvent>(SignalingEvents.ON_DATA_STREAM, {
                val peerSocket = it.peerSocket ?: ""
                val data = it.data ?: ""
                runOnMainThread { observers.onDataReceived(peerSocket, data) }
            })
        }
    }

    /**
     * The socket is up: joins the room with the token. The client is CONNECTED, and the observers are
     * told, only once the room has accepted it; a refusal reaches onRoomError and closes the connection.
     */
    override fun onConnected() {
        if (state == ConnectionState.CONNECTED) return
        val request = mapOf("token" to roomInfo.token, "deviceInfo" to av.deviceInfo, "hostInfo" to av.hostInfo, "libInfo" to av.libInfo)
        socket?.emitWithAck<RoomProperties>(SignalingEvents.TOKEN, request, { properties ->
            val remoteStreams = HashMap<String, Stream>()
            properties.streams?.forEach { toStream(it).let { stream -> remoteStreams[stream.streamId] = stream } }
            runOnMainThread { onJoined(properties, remoteStreams) }
        }, { error ->
            runOnMainThread {
                observers.onRoomError(error)
                disconnect()
            }
        })
    }

    /**
     * Takes the room's ICE servers unless some were given, becomes CONNECTED and tells the observers.
     */
    private fun onJoined(properties: RoomProperties, remoteStreams: HashMap<String, Stream>) {
        if (roomInfo.iceServers == null) roomInfo.iceServers = properties.iceServers.toPeerIceServers()
        super.onConnected()
        observers.onRoomJoined(properties, remoteStreams)
    }

    override fun onRoomClosed() = disconnect()

    /**
     * Publishes [stream]; [onSuccess] receives the stream id given by the room.
     */
    override fun onStreamPublish(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo, onSuccess: (streamId: String) -> Unit, onError: (message: String) -> Unit) {
        socket?.emitWithPayloadAck<String>(SignalingEvents.PUBLISH, toRoomPublishedStreamDescription(roomUser, stream, roomInfo), { streamId ->
            publishedStreamIds.add(streamId)
            runOnMainThread { onSuccess(streamId) }
        }, { runOnMainThread { onError(it) } })
    }

    /**
     * Marks [stream] as published by this client
     */
    override fun onStreamPublished(stream: Stream) {
        publishedStreamIds.add(stream.streamId)
    }

    /**
     * Subscribes to [stream], with its tracks muted as [muteOption] says.
     */
    override fun onMuteStream(stream: Stream, muteOption: MuteStreamOption?, onSuccess: (response: Any?) -> Unit, onError: (message: String) -> Unit) {
        socket?.emitWithSuccessAck<Boolean>(SignalingEvents.SUBSCRIBE, toPublishedStreamDescription(stream, muteOption),
            { runOnMainThread { onSuccess(it) } }, { runOnMainThread { onError(it) } })
    }

    override fun onStreamSubscribe(stream: Stream, onSuccess: (data: String) -> Unit, onError: (message: String) -> Unit) =
        onMuteStream(stream, null, { onSuccess(it.toString()) }, onError)

    /**
     * Unpublishes [stream] if this client published it, else unsubscribes from it.
     */
    override fun onStreamUnpublished(stream: Stream) {
        val event = if (publishedStreamIds.remove(stream.streamId)) SignalingEvents.UNPUBLISH else SignalingEvents.UNSUBSCRIBE
        socket?.emitWithSuccessAck<Boolean>(event, mapOf("streamId" to stream.streamId), {}, { logError(event, it) })
    }

    /**
     * Sends a handshake message to the room, or in relay rooms to its peer socket.
     */
    override fun onHandshakeMessage(message: LicodeHandshakeMessage?) {
        message ?: return
        socket?.emitEvent<Unit>(SignalingEvents.SIGNALING_MESSAGE, message)
    }

    /**
     * Sends the mute and screen-share state of [stream]: the room tells the others when this client
     * published it, and keeps it as this subscriber's choice otherwise.
     */
    override fun onStreamReady(stream: Stream) {
        val update = mapOf("streamId" to stream.streamId, "config" to StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare))
        socket?.emitWithSuccessAck<Boolean>(SignalingEvents.STREAM_UPDATE_CONFIG, update, {}, { logError(SignalingEvents.STREAM_UPDATE_CONFIG, it) })
    }

    /**
     * Sends [message] to the other members of the room, who get it through onDataReceived.
     */
    override fun onSendMessage(message: String, onSuccess: () -> Unit, onError: (message: String) -> Unit) {
        socket?.emitWithSuccessAck<Boolean>(SignalingEvents.ON_DATA_STREAM, message,
            { runOnMainThread { onSuccess() } }, { runOnMainThread { onError(it) } })
    }

    /**
     * Starts recording [stream]; [onSuccess] receives the recording id.
     */
    fun startRecording(stream: Stream, onSuccess: (recordingId: String) -> Unit, onError: (message: String) -> Unit) {
        socket?.emitWithFalseAck<String>(SignalingEvents.START_RECORDER, mapOf("to" to stream.streamId),
            { runOnMainThread { onSuccess(it) } }, { runOnMainThread { onError(it) } })
    }

    fun stopRecording(recordingId: String, onSuccess: () -> Unit, onError: (message: String) -> Unit) {
        socket?.emitWithSuccessAck<Boolean>(SignalingEvents.STOP_RECORDER, mapOf("id" to recordingId),
            { runOnMainThread { onSuccess() } }, { runOnMainThread { onError(it) } })
    }

    private fun logError(event: String, message: String) {
        av.logger?.warn(CoreLogger.ROOM, currentClassName, message = "$event failed: $message")
    }

    /**
     * The payload of the room's stream and peer events
     */
    internal class RoomEvent(var streamId: String? = null, var peerSocket: String? = null, var config: StreamConfig? = null, var data: String? = null)

    private companion object {
        const val RECONNECTION_ATTEMPTS = 5
    }
}
