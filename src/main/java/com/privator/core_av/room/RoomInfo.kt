package com.privator.core_av.room

import org.webrtc.PeerConnection

/**
 * What is needed to join a room
 *
 * @param url the signaling server, e.g. "http://localhost:3004"
 * @param token the room token given by the server's owner. The server stand-in in stubs/server reads it as
 * base64 of the JSON `{"roomId": "...", "roomType": "RELAY" | "ROUTED"}`
 * @param roomId the id of the room
 * @param roomType the type of the room, the same as in the token
 * @param iceServers the ICE servers; when null, the ones the room gives on joining are used
 */
data class RoomInfo(
    val url: String,
    val token: String,
    val roomId: String? = null,
    val roomType: RoomType = RoomType.ROUTED,
    var iceServers: List<PeerConnection.IceServer>? = null
)
