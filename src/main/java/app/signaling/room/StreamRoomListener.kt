package app.signaling.room

import app.connection.ObservableConnection
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomUser

/**
 * Room-side requests issued for a stream. Each request reports its result back through its
 * onSuccess or onError lambda.
 */
interface StreamRoomListener : ObservableConnection<RoomSignalingListener, HandshakeListener> {

    fun onRoomClosed()

    /**
     * Joins the room for the given user and stream. On success, onSuccess receives a token string.
     */
    fun onJoinRoom(
        roomUser: RoomUser,
        stream: Stream,
        roomInfo: RoomInfo,
        onSuccess: (token: String) -> Unit,
        onError: (message: String) -> Unit
    )

    fun onStreamPublished(stream: Stream)
    fun onMuteStream(stream: Stream, muteOption: MuteStreamOption?, onSuccess: (response: Any?) -> Unit, onError: (message: String) -> Unit)
    fun onStreamUnpublished(stream: Stream)
    /**
     * The message may be null here, unlike in HandshakeMessageListener.onHandshakeMessage.
     */
    fun onHandshakeMessage(message: LicodeHandshakeMessage?)
    fun onStreamReady(stream: Stream)
    fun onStreamSubscribe(stream: Stream, onSuccess: (data: String) -> Unit, onError: (message: String) -> Unit)
    fun onSendMessage(message: String, onSuccess: () -> Unit, onError: (message: String) -> Unit)
}
