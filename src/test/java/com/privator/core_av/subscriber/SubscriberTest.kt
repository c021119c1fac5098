/*
 * Checks Subscriber in both room types through its observers' recorded events and the logged
 * signaling messages. In the ROUTED test, a client subscribes to an audio-only stream and follows
 * the publisher's screen share and mute. It then changes its quality and its own mute, and is
 * finally unsubscribed and disposed; each step is checked against what it produced. In the RELAY
 * test, the subscriber answers the publisher's offer over signaling, and a later subscribe to a
 * removed stream ends in FAILED.
 */
package com.privator.core_av.subscriber

import com.privator.core_av.await
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.room.Events
import com.privator.core_av.room.RoomType
import com.privator.core_av.activity
import com.privator.core_av.room.join
import com.privator.core_av.room.publish
import com.privator.core_av.room.roomInfo
import com.privator.core_av.room.startWithNetLog
import com.privator.core_av.view.StreamView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriberTest {

    @Test
    fun subscribesInARoutedRoomAndFollowsTheRemoteStream() {
        val net = startWithNetLog()
        val info = roomInfo(RoomType.ROUTED)
        val publisher = publish(join(info), Events())
        val id = publisher.stream.streamId
        val events = Events()
        val room = join(info.copy(), events)
        // addSubscribeObserver and setView both return the subscriber, and events is passed to
        // setView as well as added as the subscribe observer.
        val subscriber = room.subscriber(events.streams[id]!!).addSubscribeObserver(events).setView(StreamView(activity()), events)
        // The stream has no video: asking for it gives none.
        subscriber.setOptions(PubSubOptions(withAudio = true, withVideo = true))
        // Options are cut down to what the stream carries, so withVideo is stored as false.
        assertEquals(PubSubOptions(withAudio = true, withVideo = false), subscriber.getOptions())
        assertFalse(subscriber.stream.hasVideo)

        subscriber.subscribe()
        await { "readyToPlay:$id" in events && "subConnected:true" in events }
        assertEquals(listOf("SUBSCRIBING", "SUBSCRIBED"), events.list.filter { it.startsWith("SUB") })
        // drop(2) skips the two entries that join recorded. Sorting makes the check hold in
        // whatever order these four arrive.
        assertEquals(listOf("handshake:answer", "readyToPlay:$id", "subAdded", "subConnected:true"), events.list.drop(2).filterNot { it.startsWith("SUB") }.sorted())
        // The subscriber offered to receive audio only, and the server's answer brought the track.
        val offer = net.sent("signaling_message").single { "\"offer\"" in it && id in it && "recvonly" in it }
        // Because withVideo is stored as false, the offer has no video media section.
        assertFalse(offer, "m=video" in offer)
        assertEquals(1, subscriber.stream.mediaStream!!.audioTracks.size)

        // The publisher mutes and shares its screen: both reach the subscriber's observers.
        events.list.clear()
        publisher.stream.isScreenshare = true
        publisher.disableAudio(true)
        await { "subScreen:true" in events }
        // The stream's config entry comes before the two changes that are reported from it.
        assertEquals(listOf("config:$id:true:false:true", "subAudioMuted:true", "subScreen:true"), events.list)

        net.lines.clear()
        subscriber.setQuality(VideoResolutionQuality.LOW, VideoFpsQuality.HIGH_FPS)
        assertTrue(net.sent("signaling_message").single().let { "\"updatestream\"" in it && id in it })
        // The local mute follows the mirrored remote one: unmuting is the change, sent once.
        subscriber.disableAudio(false)
        subscriber.disableAudio(false)
        // net.lines was cleared before setQuality, so a send from the repeated call would make
        // this count 2.
        assertEquals(1, net.sent("streamUpdateConfig").size)

        events.list.clear()
        subscriber.unsubscribe()
        subscriber.dispose()
        await { "DISPOSED" in events }
        // take(4) leaves out anything recorded after DISPOSED.
        assertEquals(listOf("UN_SUBSRIBING", "UN_SUBSCRIBED", "subConnected:false", "DISPOSED"), events.list.take(4))
        assertTrue(net.lines.any { "unsubscribe" in it })
    }

    @Test
    fun inARelayRoomAnswersThePublishersOfferAndFailsOnARefusedSubscribe() {
        val net = startWithNetLog()
        val info = roomInfo(RoomType.RELAY)
        val events = Events()
        val room = join(info, events)
        val published = Events()
        val publisher = publish(join(info.copy()), published)
        val id = publisher.stream.streamId
        await { "streamAdded:$id" in events }

        room.subscriber(events.streams[id]!!).addSubscribeObserver(events).subscribe()
        await { "subAdded" in events && "pubConnected:true" in published }
        // In a RELAY room the handshake event is offer rather than the answer seen in the ROUTED
        // test, and it comes before subAdded.
        assertTrue(events.list.indexOf("handshake:offer") < events.list.indexOf("subAdded"))
        assertTrue(net.sent("signaling_message").any { "\"answer\"" in it && "peerSocket" in it })

        // The stream is gone before a second subscriber asks for it.
        publisher.unpublish()
        await { "streamRemoved:$id" in events }
        val refused = Events()
        // This subscriber is made for the stream object still kept in events.streams from before
        // the removal.
        room.subscriber(events.streams[id]!!).addSubscribeObserver(refused).subscribe()
        await { "FAILED" in refused }
        // A refused subscribe passes through the unsubscribe states before FAILED, and the error
        // text is reported last.
        assertEquals(listOf("SUBSCRIBING", "UN_SUBSRIBING", "UN_SUBSCRIBED", "subConnected:false", "FAILED", "subError:subscription failed"), refused.list)
    }
}
