/*
 * Runs a demo call in one activity. onCreate starts the SDK, then a background thread waits for
 * its peer connection factory before join starts the camera and creates a Room with this activity
 * as its listener. Once the room is joined, the activity publishes the camera and subscribes to
 * each stream, both present and later added. It observes the capturer, publisher and subscribers
 * as well and prints their callbacks through show. onDestroy tears everything down.
 */
package example

import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import app.signaling.room.RoomSignalingListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerFactory
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.utils.logging.CoreLogger

/**
 * The library's example: starts the SDK, captures the camera, joins a room, publishes the camera
 * and subscribes to every other stream of the room, printing the states it goes through.
 * Extras: "name" (the user) and "room" (the room id).
 */
class ExampleActivity : AppCompatActivity(), RoomSignalingListener, PublisherObserver, SubscriberObserver,
    CapturerObserver<VideoController<*, *>, AudioController> {

    /**
     * Read lazily, so the intent is first touched when show or join needs it; without a "name"
     * extra every line is tagged "example".
     */
    private val name by lazy { intent.getStringExtra("name") ?: "example" }
    /**
     * lateinit because join sets it only after the factory poll ends; onDestroy checks
     * isInitialized since it may run before that.
     */
    private lateinit var capturer: Capturer<VideoController<*, *>, AudioController>
    private var room: Room? = null
    private var publisher: Publisher? = null
    /**
     * Filled by subscribe for teardown in onDestroy; onStreamRemoved drops the entries of a
     * removed stream.
     */
    private val subscribers = mutableListOf<Subscriber>()

    /** True once the connection of a subscribed stream is up. */
    var receiving = false
        /**
         * Only onLocalSubscriberConnected sets it, and only to true. ExampleRun polls it on both
         * instances.
         */
        private set

    private fun show(what: String) = println("[$name] $what")

    /** Prints the SDK's warnings and errors. */
    private class PrintLogger : CoreLogger(android.util.Log.WARN) {
        override fun verbose(tag: String, message: String) = println("V/$tag: $message")
        override fun debug(tag: String, message: String) = println("D/$tag: $message")
        override fun info(tag: String, message: String) = println("I/$tag: $message")
        override fun warn(tag: String, message: String) = println("W/$tag: $message")
        override fun error(tag: String, message: String) = println("E/$tag: $message")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created with an AppCompat theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val av = PrivatorCoreAV.init(PrivatorCoreAV.Builder(this).setLogger(PrintLogger())) as PrivatorCoreAV
        // The SDK makes its PeerConnectionFactory on its own thread; capturers need it.
        Thread {
            // Reading the factory throws until the SDK has made it, so this retries every 10 ms
            // with no upper time limit.
            while (runCatching { av.peerConnectionFactory }.isFailure) Thread.sleep(10)
            // join is posted to the UI thread, the same thread onDestroy runs on, rather than run
            // on this polling thread.
            runOnUiThread(::join)
        }.start()
    }

    private fun join() {
        capturer = CapturerFactory.camera(this, observer = this)
        // Started before the room exists, so it is already running when onRoomJoined hands it to
        // the publisher.
        capturer.start()
        val roomId = intent.getStringExtra("room") ?: "example"
        // The token is the Base64 of a small JSON; for room "r1" it encodes
        // {"roomId":"r1","roomType":"RELAY"}, and NO_WRAP leaves no line breaks or trailing
        // newline.
        val token = Base64.encodeToString("""{"roomId":"$roomId","roomType":"RELAY"}""".toByteArray(), Base64.NO_WRAP)
        val url = System.getProperty("signaling.url", "http://localhost:3004")!!
        // Passing this makes the activity the room's signaling listener, so onRoomJoined and the
        // stream callbacks below arrive here.
        room = Room(RoomInfo(url, token, roomId, RoomType.RELAY), this)
        show("room: connecting to $url, room $roomId")
    }

    override fun onDestroy() {
        // Teardown order is subscribers, publisher, room, then capturer; the subscriber list
        // itself is not cleared.
        subscribers.forEach { it.unsubscribe(); it.dispose() }
        publisher?.takeIf { it.state != PublisherState.DISPOSED }?.run { unpublish(); dispose() }
        room?.disconnect()
        if (::capturer.isInitialized) capturer.destroy()
        super.onDestroy()
    }

    private fun subscribe(stream: Stream) {
        // Builds, observes and subscribes in one chain, then keeps the subscriber for teardown.
        subscribers += room!!.subscriber(stream).addSubscribeObserver(this).subscribe()
    }

    // Room
    override fun onRoomJoined(roomProperties: RoomProperties, remoteStreams: HashMap<String, Stream>) {
        show("room: joined, ${remoteStreams.size} stream(s) there")
        // Made only once the room is joined; it wraps the capturer started in join.
        publisher = room!!.publisher(RoomUser(name)).setCapturer(capturer, null).addPublisherObserver(this)
        room!!.publish(publisher!!)
        // Streams present at join time are subscribed here; later ones come through onStreamAdded.
        remoteStreams.values.forEach(::subscribe)
    }
    override fun onStreamAdded(stream: Stream) = show("room: stream ${stream.streamId} added").also { subscribe(stream) }
    override fun onStreamRemoved(streamId: String?) {
        show("room: stream $streamId removed")
        // filter copies the matches, so removing from subscribers inside forEach is safe for the
        // iteration; these are disposed without the unsubscribe onDestroy does.
        subscribers.filter { it.stream.streamId == streamId }.forEach { it.dispose(); subscribers -= it }
    }
    override fun onRoomError(reason: String) = show("room: error $reason")
    override fun onConnected() = show("room: connected")
    override fun onReconnecting() = show("room: reconnecting")
    override fun onDisconnected() = show("room: disconnected")
    override fun onReconnected() = show("room: reconnected")
    override fun onConnectionFailed(reason: String?) = show("room: connection failed $reason")
    override fun onStreamConfigUpdated(streamId: String, streamConfig: StreamConfig) {}
    override fun onDataReceived(peerSocket: String, data: String) {}
    override fun onSignalingMessage(peerSocket: String?, message: String) {}
    override fun onHandshakeMessage(message: LicodeHandshakeMessage) {}

    // Capturer
    override fun onCapturerStarted(capturer: Capturer<VideoController<*, *>, AudioController>, stream: Stream) = show("capturer: ${capturer.state}")
    override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) = show("capturer: ${capturer.state}")
    override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) = show("capturer: ${capturer.state}")
    override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) = show("capturer: ${capturer.state}")
    override fun onCapturerError(capturer: Capturer<VideoController<*, *>, AudioController>, error: CapturerException) = show("capturer: error ${error.message}")

    // Publisher
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) = show("publisher: $state")
    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) = show("publisher: connected=$connected")
    override fun onLocalPublisherAdded(publisher: Publisher) = show("publisher: stream ${publisher.stream.streamId} added to the room")
    override fun onLocalPublisherError(publisher: Publisher, value: String) = show("publisher: error $value")
    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) {}
    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) {}

    // Subscribers
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) = show("subscriber ${subscriber.stream.streamId}: $state")
    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) {
        show("subscriber ${subscriber.stream.streamId}: connected=$connected")
        // A false never clears the flag, so it stays true once any subscriber has connected.
        if (connected) receiving = true
    }
    override fun onLocalSubscriberAdded(subscriber: Subscriber) = show("subscriber ${subscriber.stream.streamId}: remote stream arrived")
    override fun onLocalSubscriberError(subscriber: Subscriber, value: String) = show("subscriber ${subscriber.stream.streamId}: error $value")
    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {}
    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {}
    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {}
}
