/*
 * Declares the room operations a connection offers: publishing, muting, subscribing and sending
 * messages, plus notifications for stream and room lifecycle. Operations that can fail report back
 * through onSuccess and onError callbacks rather than return values.
 */
package app.signaling.room

import app.connection.ObservableConnection
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomUser

interface StreamRoomListener : ObservableConnection<RoomSignalingListener, HandshakeListener> {

    fun onRoomClosed()

    /**
     * Publishes the user's stream in the room. On success, onSuccess receives the stream id the room
     * gave it.
     */
    fun onStreamPublish(
        roomUser: RoomUser,
        stream: Stream,
        roomInfo: RoomInfo,
        onSuccess: (streamId: String) -> Unit,
        onError: (message: String) -> Unit
    )

    fun onStreamPublished(stream: Stream)
    /**
     * muteOption may be null, and onSuccess gets an untyped response.
     */
    fun onMuteStream(stream: Stream, muteOption: MuteStreamOption?, onSuccess: (response: Any?) -> Unit, onError: (message: String) -> Unit)
    fun onStreamUnpublished(stream: Stream)
    /**
     * Takes a nullable message, unlike HandshakeMessageListener.onHandshakeMessage.
     */
    fun onHandshakeMessage(message: LicodeHandshakeMessage?)
    fun onStreamReady(stream: Stream)
    /**
     * On success the callback receives the result as a string.
     */
    fun onStreamSubscribe(stream: Stream, onSuccess: (data: String) -> Unit, onError: (message: String) -> Unit)
    fun onSendMessage(message: String, onSuccess: () -> Unit, onError: (message: String) -> Unit)
}
