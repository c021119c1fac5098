package com.privator.core_av.networking.internal.models

import com.privator.core_av.room.RoomType

/**
 * The answer to a joined room: its id and type, the streams already published in it and its ICE servers
 */
data class RoomProperties(
    var id: String? = null,
    var type: RoomType? = null,
    var streams: List<PublishedStreamDescription>? = null,
    var iceServers: List<IceServer>? = null
)
