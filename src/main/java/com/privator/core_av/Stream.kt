package com.privator.core_av

import com.privator.core_av.room.RoomUser
import org.webrtc.MediaStream

/**
 * A published or received stream: its id, owner, kind of media and mute state, and the media
 * stream carrying its tracks once there is one.
 *
 * @param isRemote true for streams received from the room
 */
class Stream(val isRemote: Boolean = false) {

    var streamId: String = ""

    var roomUser: RoomUser? = null

    var isScreenshare: Boolean = false

    /**
     * Setting the mute state also disables (or enables) the audio tracks of [mediaStream].
     */
    var isAudioMuted: Boolean = false
        set(value) {
            field = value
            mediaStream?.audioTracks?.forEach { it.setEnabled(!value) }
        }

    /**
     * Setting the mute state also disables (or enables) the video tracks of [mediaStream].
     */
    var isVideoMuted: Boolean = false
        set(value) {
            field = value
            mediaStream?.videoTracks?.forEach { it.setEnabled(!value) }
        }

    /**
     * The opposite of [isAudioMuted]
     */
    var isAudioEnabled: Boolean
        get() = !isAudioMuted
        set(value) {
            isAudioMuted = !value
        }

    /**
     * The opposite of [isVideoMuted]
     */
    var isVideoEnabled: Boolean
        get() = !isVideoMuted
        set(value) {
            isVideoMuted = !value
        }

    /**
     * The attributes published with the stream
     */
    var attributes: Map<String, Any?>? = null

    var hasAudio: Boolean = false

    var hasVideo: Boolean = false

    var hasData: Boolean = false

    /**
     * The tracks of the stream. A new media stream gets the current mute state on its tracks.
     */
    var mediaStream: MediaStream? = null
        set(value) {
            field = value
            value?.audioTracks?.forEach { it.setEnabled(!isAudioMuted) }
            value?.videoTracks?.forEach { it.setEnabled(!isVideoMuted) }
        }

    override fun toString(): String {
        return "Stream(streamId=$streamId, isRemote=$isRemote, roomUser=$roomUser, isScreenshare=$isScreenshare, isAudioMuted=$isAudioMuted, isVideoMuted=$isVideoMuted, hasAudio=$hasAudio, hasVideo=$hasVideo, hasData=$hasData, attributes=$attributes, mediaStream=$mediaStream)"
    }
}
