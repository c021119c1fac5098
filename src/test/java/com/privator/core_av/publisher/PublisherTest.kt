/*
 * Robolectric tests that publish through rooms joined on the signaling server, with each test
 * starting the SDK with a NetLog so that the signaling events it sent can be inspected.
 * RoomFixture helpers join rooms, publish microphone capturers and record every callback as a
 * short string in Events. A second client joined to the same room checks what the server relays.
 * Server replies and WebRTC callbacks are asynchronous, so the tests wait with await before
 * asserting lists. agents reaches into LocalPublisher for its peer connection agents, to count
 * connections and inspect their senders and sockets.
 */
package com.privator.core_av.publisher

import app.connection.ConnectionState
import app.publisher.LocalPublisher
import com.privator.core_av.await
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.Events
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.privator.core_av.room.Room
import com.privator.core_av.activity
import com.privator.core_av.room.addCamera
import com.privator.core_av.room.join
import com.privator.core_av.room.publish
import com.privator.core_av.room.roomInfo
import com.privator.core_av.room.startWithNetLog
import com.privator.core_av.capturer.CapturerFactory
import com.privator.core_av.view.StreamView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class PublisherTest {

    /**
     * This cast to LocalPublisher exposes one agent per peer connection. A routed room has a
     * single agent, and a relay room has one agent per subscriber.
     */
    private fun agents(publisher: Publisher) = (publisher as LocalPublisher).peerConnectionAgents

    @Test
    fun publishesInARoutedRoomAndUpdatesItsStream() {
        val net = startWithNetLog()
        // Registers front camera "1" so that CapturerFactory.camera has a device to open.
        addCamera()
        val info = roomInfo(RoomType.ROUTED)
        val room = join(info)
        val other = Events()
        // info.copy() targets the same room from a second client. Its own Events receive
        // streamAdded and config for the published stream.
        join(info.copy(), other)
        val events = Events()
        val capturer = CapturerFactory.camera(activity())
        capturer.start()
        val publisher = room.publisher(RoomUser("alias")).addPublisherObserver(events).setCapturer(capturer)
            .setBandwidthThrottlingStrategy(object : AbstractBandwidthThrottlingStrategy() {
                override fun overrideSDPMaxBw(description: SessionDescription) =
                    SessionDescription(description.type, description.description.replace(Regex("(m=video[^\r]*\r\n)"), "$1b=AS:300\r\n"))
            })
        room.publish(publisher)
        await { "pubConnected:true" in events }
        // This is the exact order of the state, added, state and connected callbacks for one
        // routed connection.
        assertEquals(listOf("PUBLISHING", "pubAdded", "PUBLISHED", "pubConnected:true"), events.list)
        val id = publisher.stream.streamId
        await { "streamAdded:$id" in other }

        // The offer prefers opus (the engine lists ISAC first) and carries the strategy's video bandwidth.
        val offer = net.sent("signaling_message").first { "\"offer\"" in it }.replace("\\/", "/")
        // The offer is passed as the failure message, so a mismatch shows the whole SDP.
        assertTrue(offer, "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0" in offer && "b=AS:300" in offer && id in offer)
        val senders = agents(publisher).single().peerConnection!!.senders
        // The audio sender's first encoding must be capped at 32000 bits per second.
        assertEquals(32000, senders.single { it.track()!!.kind() == "audio" }.parameters.encodings[0].maxBitrateBps)

        val view = StreamView(activity())
        // readyToPlay is checked without await, so setView must tell the listener before it
        // returns.
        publisher.setView(view, events)
        assertTrue("readyToPlay:$id" in events)

        // Each change is told once and sent to the room, which tells the other client.
        events.list.clear()
        publisher.disableAudio(true)
        // The repeated call must be a no-op: one pubAudioMuted event and one streamUpdateConfig
        // message.
        publisher.disableAudio(true)
        // The fields are audioMuted, videoMuted and screen, in that order, as written by
        // Events.onStreamConfigUpdated.
        await { "config:$id:true:false:false" in other }
        publisher.disableVideo(true)
        await { "config:$id:true:true:false" in other && "pubVideoMuted:true" in events }
        assertEquals(listOf("pubAudioMuted:true", "pubVideoMuted:true"), events.list)
        // Two messages in total: one for the audio mute and one for the video mute, none for the
        // repeated audio call.
        assertEquals(2, net.sent("streamUpdateConfig").size)

        publisher.unpublish()
        await { "UN_PUBLISHED" in events }
        // drop(2) skips the two mute events still in the list. The next three are the unpublish
        // sequence.
        assertEquals(listOf("UN_PUBLISHING", "pubConnected:false", "UN_PUBLISHED"), events.list.drop(2).take(3))
        await { "streamRemoved:$id" in other }
        publisher.dispose()
        await { "DISPOSED" in events }
        // dispose detaches the capturer but does not destroy it, so the test destroys it itself.
        assertNull(publisher.capturer)
        capturer.destroy()
    }

    @Test
    fun inARelayRoomOpensOnePeerConnectionPerSubscriber() {
        startWithNetLog()
        val info = roomInfo(RoomType.RELAY)
        val events = Events()
        // publish returns once PUBLISHING is seen and the server has given the stream an id.
        val publisher = publish(join(info), events)
        val id = publisher.stream.streamId
        // Accepted, but nobody asked for the stream yet.
        assertEquals(listOf("PUBLISHING"), events.list)
        // In a relay room, no peer connection exists until a subscriber asks for the stream.
        assertTrue(agents(publisher).isEmpty())

        val watchers = List(2) { Events() }
        // Each watcher joins as a separate client. The stream is already in the room, so it
        // arrives through onRoomJoined into that watcher's streams map.
        val subscribers = watchers.map { e -> join(info.copy(), e).subscriber(e.streams[id]!!).addSubscribeObserver(e).subscribe() }
        // Waits until there are two agents, both connected, and five publisher events.
        await { agents(publisher).size == 2 && agents(publisher).all { it.isConnected } && events.list.size == 5 }
        // Added once; connected is told by the first connection only.
        assertEquals(listOf("PUBLISHED", "PUBLISHED", "PUBLISHING", "pubAdded", "pubConnected:true"), events.list.sorted())
        // Each agent talks to a different peer socket, one for each subscribing client.
        assertEquals(2, agents(publisher).map { it.peerSocket }.distinct().size)

        // One subscriber leaving closes its connection only; unpublishing then reaches the other.
        subscribers[0].unsubscribe()
        // Only the unsubscribing watcher's agent is closed. The publisher stays PUBLISHED for the
        // other.
        await { agents(publisher).size == 1 }
        assertEquals(PublisherState.PUBLISHED, publisher.state)
        publisher.unpublish()
        await { "streamRemoved:$id" in watchers[1] }
        subscribers.forEach { it.dispose() }
    }

    @Test
    fun connectsAgainWhenPublishedAfterAnUnpublish() {
        val net = startWithNetLog()
        // The same publish, unpublish and publish cycle runs in both room types, with a new room
        // each time.
        for (type in listOf(RoomType.ROUTED, RoomType.RELAY)) {
            val info = roomInfo(type)
            val room = join(info)
            val viewers = Events()
            val viewer = join(info.copy(), viewers)
            // A publisher still without a capturer lets the room's messages pass to the next one.
            room.publisher(RoomUser("idle"))
            val events = Events()
            val capturer = CapturerFactory.audio(activity()).apply { start() }
            val publisher = room.publisher(RoomUser("a")).addPublisherObserver(events).setCapturer(capturer)
            repeat(2) { round ->
                viewers.streams.clear()
                room.publish(publisher)
                await { publisher.stream.streamId in viewers.streams }
                // In a RELAY room the same viewer asks for each stream.
                viewer.subscriber(viewers.streams[publisher.stream.streamId]!!).subscribe()
                // The count must exceed the round number: one connection in round 0 and a second
                // in round 1, after the republish.
                await { events.list.count { it == "pubConnected:true" } > round }
                if (round == 1) {
                    // Published again, the publisher hears its capturer's pause.
                    val sent = net.sent("streamUpdateConfig").size
                    capturer.pause()
                    await { "pubAudioMuted:true" in events && net.sent("streamUpdateConfig").size > sent }
                    // The pause must be reported once and sent once, even though the publisher was
                    // published twice.
                    assertEquals(1, events.list.count { it == "pubAudioMuted:true" })
                    assertEquals(sent + 1, net.sent("streamUpdateConfig").size)
                }
                publisher.unpublish()
            }
        }
    }

    @Test
    fun failsWhenTheRoomRefusesOrTheConnectionOrCapturerFails() {
        startWithNetLog()
        val info = roomInfo(RoomType.ROUTED)
        // This is the shared tail of every failure: the unpublish states, the disconnection and
        // FAILED. The error text follows after it.
        val failed = listOf("UN_PUBLISHING", "pubConnected:false", "UN_PUBLISHED", "FAILED")

        // A client that has not joined the room is refused by the server.
        val notJoined = Room(info, Events())
        // The client is marked CONNECTED, and the test waits for its socket to connect without
        // ever joining. The server then refuses the publish.
        notJoined.client.state = ConnectionState.CONNECTED
        await { notJoined.client.socket!!.connected() }
        val refused = Events()
        val capturer = CapturerFactory.audio(activity()).apply { start() }
        notJoined.publish(notJoined.publisher(RoomUser("a")).addPublisherObserver(refused).setCapturer(capturer))
        await { "FAILED" in refused }
        assertEquals(listOf("PUBLISHING") + failed + "pubError:Not in a room", refused.list)

        val room = join(info)
        // connection_failed for the stream.
        val cut = Events()
        val first = publish(room, cut)
        // A connection failure for this stream id is fed straight to the client's observers, as if
        // it had arrived from the server.
        room.client.observers.onConnectionFailed(first.stream.streamId)
        await { cut.list.last().startsWith("pubError") }
        // takeLast(5) is the four failure events plus the error reported for a failed connection.
        assertEquals(failed + "pubError:Publisher failed to connect to the room.", cut.list.takeLast(5))

        // A remote description the connection cannot take fails the handshake.
        val broken = Events()
        val second = publish(room, broken)
        await { "pubConnected:true" in broken }
        // An answer whose SDP is only "v=0" is injected for this stream. Setting it as the remote
        // description fails.
        room.client.observers.onHandshakeMessage(LicodeHandshakeMessage().apply { streamId = second.stream.streamId; msg = AnswerHandshakeMessage("v=0") })
        await { "FAILED" in broken }
        assertTrue(broken.list.last(), broken.list.last().startsWith("pubError:Failed to set a session description"))

        // The capturer destroyed under a published stream disposes the publisher.
        val destroyed = Events()
        val third = publish(room, destroyed)
        // The capturer is destroyed while its publisher is still published.
        third.capturer!!.destroy()
        await { "DISPOSED" in destroyed }
        // A destroyed capturer leads to DISPOSED, not FAILED, after the same unpublish steps.
        assertEquals(listOf("UN_PUBLISHING", "pubConnected:false", "UN_PUBLISHED", "DISPOSED"), destroyed.list.takeLast(4))
    }

    @Test
    fun recordsOnlyAPublishedStreamInARoutedRoom() {
        startWithNetLog()
        val results = mutableListOf<String>()
        val listener = object : RecordingListener {
            override fun onSuccess(recordingId: String, isRecording: Boolean) { results += "ok:$isRecording:$recordingId" }
            override fun onError(recordingId: String?, isRecording: Boolean, exception: RecordingException) { results += "error:${exception.message}" }
        }
        val relay = publish(join(roomInfo(RoomType.RELAY)), Events())
        relay.startRecording(listener)
        // A relay room refuses recording at once, without waiting for the server.
        assertEquals("error:The recording can't be started, check that you have recording permissions and that the room is ROUTED!", results.removeAt(0))

        val room = join(roomInfo(RoomType.ROUTED))
        val capturer = CapturerFactory.audio(activity()).apply { start() }
        // room.publish returns the publisher it was given, so the call can be chained.
        val publisher = room.publish(room.publisher(RoomUser("a")).setCapturer(capturer))
        // Accepted by the server but not yet answered.
        publisher.startRecording(listener)
        // Before the answer arrives, the state is not yet PUBLISHED, so the request is refused
        // synchronously.
        assertEquals("error:The recording can't be started, you are not yet fully connected!", results.removeAt(0))
        await { publisher.state == PublisherState.PUBLISHED }

        publisher.startRecording(listener)
        // The second request, made while the first is still pending, must not produce a second
        // success.
        publisher.startRecording(listener)
        await { results.isNotEmpty() }
        val recordingId = publisher.recordingId!!
        assertEquals(listOf("ok:true:$recordingId"), results)
        publisher.stopRecording(listener)
        await { results.size == 2 }
        publisher.stopRecording(listener)
        // The second stop comes after the recording has ended, so it fails without asking the
        // server.
        assertEquals(listOf("ok:true:$recordingId", "ok:false:$recordingId", "error:You are not recording!"), results)
        assertNull(publisher.recordingId)

        // Unpublished while recording, the room refuses the stop; published again, a new recording starts.
        publisher.startRecording(listener)
        await { results.size == 4 }
        publisher.unpublish()
        // Unpublishing leaves a recording id, but the server no longer knows the recording, so the
        // stop fails.
        publisher.stopRecording(listener)
        await { results.size == 5 }
        room.publish(publisher)
        await { publisher.state == PublisherState.PUBLISHED }
        publisher.startRecording(listener)
        await { results.size == 6 }
        // The republished stream records under a newly assigned id.
        assertEquals(listOf("error:Unknown recording", "ok:true:${publisher.recordingId}"), results.takeLast(2))
    }
}
