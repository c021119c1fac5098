/*
 * Holds the event names of the room signaling channel as compile-time string constants, so every
 * use shares one spelling.
 */
package app.signaling.room

internal object SignalingEvents {

    const val ON_ADD_STREAM = "onAddStream"
    const val ON_REMOVE_STREAM = "onRemoveStream"
    const val ON_DATA_STREAM = "onDataStream"
    const val RECONNECTED = "reconnected"
    const val PUBLISH_ME = "publish_me"
    const val UNPUBLISH_ME = "unpublish_me"
    const val SIGNALING_MESSAGE_ERIZO = "signaling_message_erizo"
    const val SIGNALING_MESSAGE_PEER = "signaling_message_peer"
    const val CONNECTION_FAILED = "connection_failed"
    const val ON_UPDATE_STREAM_CONFIG = "onUpdateStreamConfig"

    /**
     * Being const, each value is inlined at its use sites, so a change here takes effect only in
     * callers compiled again.
     */
    const val TOKEN = "token"
    const val PUBLISH = "publish"
    const val START_RECORDER = "startRecorder"
    const val STOP_RECORDER = "stopRecorder"
    const val UNPUBLISH = "unpublish"
    const val SUBSCRIBE = "subscribe"
    const val UNSUBSCRIBE = "unsubscribe"
    const val SIGNALING_MESSAGE = "signaling_message"
    const val STREAM_UPDATE_CONFIG = "streamUpdateConfig"
}
