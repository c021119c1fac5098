package com.privator.core_av.room

import app.publisher.LocalPublisher
import app.signaling.room.LicodeSignalingClient
import app.signaling.room.RoomSignalingListener
import app.subscriber.StreamSubscriber
import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * A room: creating it connects to the room's server and joins it. [listener] hears of the join
 * (onRoomJoined, with the streams already there), of the streams added and removed, and of errors.
 *
 * @param roomInfo the room to join
 * @param listener the room listener
 */
class Room(val roomInfo: RoomInfo, listener: RoomSignalingListener) {

    internal val client = LicodeSignalingClient(roomInfo).apply {
        addObserver(listener)
        connect()
    }

    /**
     * Leaves the room
     */
    fun disconnect() = client.disconnect()

    /**
     * @return a publisher for [user] in this room; set its capturer, then [publish] it
     */
    fun publisher(user: BaseUser): Publisher = LocalPublisher(user, client)

    /**
     * @return a subscriber to the remote [stream] of this room; call subscribe() on it
     */
    fun subscriber(stream: Stream): Subscriber = StreamSubscriber(stream, roomInfo, client)

    /**
     * Publishes [publisher] once the room has been joined
     */
    fun publish(publisher: Publisher): Publisher = publisher.publish(roomInfo)
}
