package com.privator.core_av.networking.internal.models

import com.google.gson.JsonElement

/**
 * A stream as the room describes it. [audio] and [video] are true/false or an object describing the track.
 */
class PublishedStreamDescription {

    var id: String? = null

    /**
     * "p2p" in relay rooms, "erizo" in routed rooms
     */
    var state: String? = null

    var audio: JsonElement? = null

    var video: JsonElement? = null

    var audioMuted: Boolean = false

    var videoMuted: Boolean = false

    var screen: Boolean = false

    var attributes: HashMap<String, Any>? = null

    var data: JsonElement? = null

    val hasAudio: Boolean
        get() = audio.isPresent()

    val hasVideo: Boolean
        get() = video.isPresent()

    /**
     * true for a JSON object, or a primitive reading as true
     */
    private fun JsonElement?.isPresent() = this != null && (isJsonObject || (isJsonPrimitive && asBoolean))

    override fun toString() = "PublishedStreamDescription(id=$id, state=$state, audio=$audio, video=$video, audioMuted=$audioMuted, videoMuted=$videoMuted, screen=$screen, attributes=$attributes, data=$data)"
}
