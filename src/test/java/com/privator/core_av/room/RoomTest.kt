/*
 * Drives rooms under Robolectric, with network traffic logged by startWithNetLog, and checks the
 * recorded events, connection states and logged lines. The first test joins three clients to one
 * ROUTED room and follows each stream from when it is published to when it is removed. The second
 * test shows that a bad token and a mismatched room type each end in a room error and a
 * disconnect. Every check after an asynchronous step first waits with await, because events arrive
 * after the calls that cause them.
 */
package com.privator.core_av.room

import app.connection.ConnectionState
import com.privator.core_av.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomTest {

    @Test
    fun twoClientsJoinOneRoomAndSeeEachOthersStreams() {
        val net = startWithNetLog()
        val info = roomInfo(RoomType.ROUTED)
        val first = Events()
        val room1 = Room(info, first)
        // The state is already CONNECTING when the constructor returns, before any event has
        // arrived.
        assertEquals(ConnectionState.CONNECTING, room1.client.state)
        await { first.list.any { it.startsWith("joined") } }
        // The list holds exactly these two entries, so connected comes before joined. The joined
        // entry gives the room type and an empty stream list, since nobody has published yet.
        assertEquals(listOf("connected", "joined:ROUTED:[]"), first.list)
        assertEquals(ConnectionState.CONNECTED, room1.client.state)
        assertEquals(listOf("connected:$signalingUrl"), net.lines.filter { it.startsWith("connected:") })
        // The token goes out with the device, host and library information.
        val joinRequest = net.sent("token").first()
        listOf(info.token, "deviceInfo", "sdkVersion", "hostInfo", "com.privator.core_av", "libInfo", "2.0.1").forEach { assertTrue(it, it in joinRequest) }
        assertTrue(net.lines.any { it.startsWith("received:") && "ROUTED" in it })
        val stream1 = publish(room1, first).stream.streamId

        // The second client finds the first one's stream in the room, with its user, then hears of a later one.
        val second = Events()
        val room2 = join(info.copy(), second)
        // The first client's stream was published before this join, so it appears in the joined
        // entry's list.
        assertEquals("joined:ROUTED:[$stream1]", second.list.last())
        assertEquals("alias", second.streams[stream1]!!.roomUser!!.userAlias)
        assertTrue(second.streams[stream1]!!.hasAudio)
        val stream3 = publish(join(info.copy()), Events()).stream.streamId
        await { "streamAdded:$stream3" in second }

        room1.disconnect()
        assertEquals(ConnectionState.DISCONNECTED, room1.client.state)
        // Closing the first room reaches its own observer and also removes its stream for the
        // second client.
        await { "disconnected" in first && "streamRemoved:$stream1" in second }
        room2.disconnect()
        await { "disconnected" in second }
    }

    @Test
    fun aRefusedTokenOrRoomTypeReachesOnRoomError() {
        startWithNetLog()
        val refused = Events()
        val room = Room(RoomInfo(signalingUrl, "bad"), refused)
        await { "disconnected" in refused }
        // A refused token records no connected or joined entry: only the error, then the
        // disconnect.
        assertEquals(listOf("roomError:Invalid token", "disconnected"), refused.list)
        assertEquals(ConnectionState.DISCONNECTED, room.client.state)

        // A ROUTED room asked for as RELAY.
        val info = roomInfo(RoomType.ROUTED)
        // This client makes the room exist as ROUTED before the RELAY token for the same room id
        // is tried.
        join(info)
        val wrongType = Events()
        Room(RoomInfo(signalingUrl, token(info.roomId!!, RoomType.RELAY)), wrongType)
        await { "disconnected" in wrongType }
        assertEquals("roomError:Room ${info.roomId} is ROUTED", wrongType.list.first())
    }
}
