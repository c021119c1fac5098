/*
 * A shared fixture for the room tests: the signaling address, room tokens, a NetLog of network
 * traffic, an Events recorder, and helpers that register a camera, join a room and publish.
 * roomInfo builds a token from a random room id each time it is called, so clients share a room
 * only when they are given copies of the same info. join and publish block with await until the
 * expected callback appears, so callers can assert right after they return. Events implements the
 * room, publisher, subscriber and view listeners together, so a single list shows how all of them
 * interleave.
 */
package com.privator.core_av.room

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import app.signaling.room.RoomSignalingListener
import com.privator.android_common.logging.NetworkLogger
import com.privator.core_av.OnStreamListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.activity
import com.privator.core_av.await
import com.privator.core_av.capturer.CapturerFactory
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.startSdk
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.view.StreamView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.Base64
import java.util.Collections
import java.util.UUID

/** The server stand-in (stubs/server), from -Dsignaling.url. */
val signalingUrl: String = System.getProperty("signaling.url") ?: "http://localhost:3004"

/**
 * The token is base64 of a small JSON object holding the room id and the type's name, for example
 * "ROUTED".
 */
fun token(roomId: String, type: RoomType): String =
    Base64.getEncoder().encodeToString("""{"roomId":"$roomId","roomType":"$type"}""".toByteArray())

/**
 * Each call picks a random room id unless one is passed in. A second client joins the same room
 * through a copy of the same info.
 */
fun roomInfo(type: RoomType, roomId: String = "room-${UUID.randomUUID()}") = RoomInfo(signalingUrl, token(roomId, type), roomId, type)

/** Keeps what the network logger sees: "sent:", "received:", "connected:", "disconnected", "error:" lines. */
class NetLog : NetworkLogger {
    // Logger callbacks append to this list while tests read it, so it is synchronized.
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override fun onMessageSent(tag: String, text: String) { lines += "sent:$text" }
    override fun onMessageReceived(tag: String, text: String) { lines += "received:$text" }
    override fun onConnected(tag: String, url: String) { lines += "connected:$url" }
    override fun onDisconnected(tag: String) { lines += "disconnected" }
    override fun onError(tag: String, text: String) { lines += "error:$text" }
    // This relies on each event line being followed directly by its payload line. It returns those
    // payloads without their prefix. For example, "sent:streamUpdateConfig" followed by "sent:{…}"
    // yields ["{…}"]. The lock is needed to index a synchronized list safely.
    fun sent(event: String) = synchronized(lines) { lines.indices.filter { lines[it] == "sent:$event" }.map { lines[it + 1].removePrefix("sent:") } }
}

/** Starts the SDK with a [NetLog]. */
fun startWithNetLog(): NetLog = NetLog().also { startSdk(PrivatorCoreAV.Builder(RuntimeEnvironment.getApplication()).setNetworkLogger(it)) }

/** Records, as short text, what a room, a publisher, a subscriber and a view listener are told. */
class Events : RoomSignalingListener, PublisherObserver, SubscriberObserver, OnStreamListener {
    /**
     * A synchronized list, because callbacks arrive from network and WebRTC threads while the test
     * polls it.
     */
    val list: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Stream ids map to streams, filled from the join and from later additions. Subscribing tests
     * look up streams here.
     */
    val streams = mutableMapOf<String, Stream>()
    /**
     * Lets tests write `"x" in events`.
     */
    operator fun contains(event: String) = event in list
    override fun onConnected() { list += "connected" }
    override fun onReconnecting() { list += "reconnecting" }
    override fun onDisconnected() { list += "disconnected" }
    override fun onHandshakeMessage(message: LicodeHandshakeMessage) { list += "handshake:${message.msg?.type}" }
    override fun onStreamAdded(stream: Stream) { streams[stream.streamId] = stream; list += "streamAdded:${stream.streamId}" }
    /**
     * The fields are written in the order audioMuted, videoMuted and screen.
     */
    override fun onStreamConfigUpdated(streamId: String, streamConfig: StreamConfig) { list += "config:$streamId:${streamConfig.audioMuted}:${streamConfig.videoMuted}:${streamConfig.screen}" }
    override fun onStreamRemoved(streamId: String?) { list += "streamRemoved:$streamId" }
    override fun onReconnected() { list += "reconnected" }
    override fun onDataReceived(peerSocket: String, data: String) { list += "data:$data" }
    /**
     * This is the one callback that records nothing.
     */
    override fun onSignalingMessage(peerSocket: String?, message: String) {}
    override fun onConnectionFailed(reason: String?) { list += "connectionFailed:$reason" }
    /**
     * Streams already present at join time are merged in, so a late joiner can subscribe. The keys
     * are sorted so the recorded text is stable.
     */
    override fun onRoomJoined(roomProperties: RoomProperties, remoteStreams: HashMap<String, Stream>) {
        streams += remoteStreams
        list += "joined:${roomProperties.type}:${remoteStreams.keys.sorted()}"
    }
    override fun onRoomError(reason: String) { list += "roomError:$reason" }
    /**
     * The bare state name is recorded, for example PUBLISHING. Subscriber states go into the same
     * list without a prefix.
     */
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) { list += "$state" }
    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) { list += "pubConnected:$connected" }
    override fun onLocalPublisherAdded(publisher: Publisher) { list += "pubAdded" }
    override fun onLocalPublisherError(publisher: Publisher, value: String) { list += "pubError:$value" }
    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) { list += "pubAudioMuted:$muted" }
    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) { list += "pubVideoMuted:$muted" }
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) { list += "$state" }
    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) { list += "subConnected:$connected" }
    override fun onLocalSubscriberAdded(subscriber: Subscriber) { list += "subAdded" }
    override fun onLocalSubscriberError(subscriber: Subscriber, value: String) { list += "subError:$value" }
    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) { list += "subAudioMuted:$muted" }
    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) { list += "subVideoMuted:$muted" }
    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) { list += "subScreen:$started" }
    override fun onReadyToPlay(view: StreamView, stream: Stream) { list += "readyToPlay:${stream.streamId}" }
}

/** Registers a front camera, for CapturerFactory.camera. */
fun addCamera() {
    // Only the facing is set, with camera id "1", so the camera has the default formats.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("1", characteristics)
}

/** Joins the room of [info] and waits until it is joined. */
fun join(info: RoomInfo, events: Events = Events()): Room = Room(info, events).also { room ->
    await { events.list.any { it.startsWith("joined") } }
}

/** Publishes a started capturer (the microphone, or camera and microphone) in [room], waiting for PUBLISHING to end. */
fun publish(room: Room, events: Events, video: Boolean = false): Publisher {
    // Video selects the camera capturer, which needs addCamera to have been called. Otherwise the
    // microphone capturer is used.
    val capturer = if (video) CapturerFactory.camera(activity()) else CapturerFactory.audio(activity())
    capturer.start()
    val publisher = room.publisher(RoomUser("alias", "Ada")).addPublisherObserver(events).setCapturer(capturer)
    room.publish(publisher)
    // Waits for PUBLISHING and a non-empty stream id. The state may reach PUBLISHED later, so
    // callers await that themselves.
    await { "PUBLISHING" in events && publisher.stream.streamId.isNotEmpty() }
    return publisher
}
