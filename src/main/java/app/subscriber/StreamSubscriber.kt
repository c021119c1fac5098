/*
 * Subscribes to one remote stream and takes it through its lifecycle over a signaling client and a
 * peer connection, reporting each step to observers through a shared SubscriberObservable.
 * subscribe() registers handshakeListener on the signaling client, normalizes the options, creates
 * a LicodePeerConnection wired to peerCallbacks and peerConnectionListener, then sends the
 * mute/subscribe request, which ends in onSubscribed or failSubscription. Handshake messages come
 * in from the channel through handshakeListener to the peer connection, and outgoing ones go from
 * peerConnectionListener back to the channel. audioMutedState and videoMutedState remember the
 * last applied mute values, so only changes are signaled. transitionTo is the only path into
 * FAILED or DISPOSED; it drops the channel reference, after which messages are ignored.
 */
package app.subscriber

import app.peer.connection.AbstractPeerConnection
import app.peer.connection.LicodePeerConnection
import app.handshake.listeners.LicodeHandshakeListener
import app.handshake.listeners.StreamListener
import app.signaling.room.HandshakeListener
import app.signaling.room.LicodeSignalingClient

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityConfig
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityLayer
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObservable
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.StreamView

import java.lang.ref.WeakReference
import java.util.UUID

/**
 * A remote subscriber
 */
internal class StreamSubscriber(override var stream: Stream, val roomInfo: RoomInfo?, private var licodeChannel: LicodeSignalingClient?) : SubscriberBase {

    /**
     * This needs the PrivatorCoreAV instance to exist when the subscriber is constructed, otherwise
     * a NullPointerException is thrown.
     */
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    /**
     * Created on first use by getId(), so read it only through getId().
     */
    private lateinit var id: String
    /**
     * Moves SUBSCRIBING to SUBSCRIBED, or UN_SUBSRIBING to UN_SUBSCRIBED; FAILED and DISPOSED are
     * terminal and are set only through transitionTo.
     */
    override var state = SubscriberState.UN_SUBSCRIBED

    /**
     * Every notification goes through this; its observers are cleared on both FAILED and DISPOSED.
     */
    var observable = SubscriberObservable()

    override val observers: List<SubscriberObserver>
        get() = observable.observers

    /**
     * The pubSubOptions
     */
    var pubSubOptions = PubSubOptions(stream.hasAudio, stream.hasVideo)
    /**
     * The peer connection agent
     */
    var peerConnectionAgent: AbstractPeerConnection? = null

    /**
     * The stream view
     */
    var displayView: WeakReference<StreamView>? = null

    /**
     * The streamListener
     */
    private var streamListener: OnStreamListener? = null

    /**
     * The bandwidthThrottlingStrategy
     */
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

    /**
     * Last applied mute states, null until subscribing
     */
    private var audioMutedState: Boolean? = null
    /**
     * applyMuteState compares against these, so repeating the same value sends nothing to the
     * channel; subscribe() seeds both from the stream.
     */
    private var videoMutedState: Boolean? = null

    /**
     * Registered on the signaling client in subscribe() and removed in unsubscribe(); it gets
     * events for other streams too, so each handler filters by stream id.
     */
    var handshakeListener: HandshakeListener = object : HandshakeListener() {
        override fun onConnectionFailed(streamId: String?) {
            super.onConnectionFailed(streamId)
            // Only a failure for this subscriber's stream ends it, in the FAILED state.
            if (streamId == stream.streamId) {
                coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "Subscriber did not connect to room.")
                coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Subscriber = ${this@StreamSubscriber} did not connect to room.")
                failSubscription("Subscriber failed to connect to the room.")
            }
        }

        override fun onStreamConfigUpdated(streamId: String, streamConfig: StreamConfig) {
            // Configs for other streams are ignored.
            if (stream.streamId != streamId) return

            // With a muteStream option set, local muting wins over the remote config. For example,
            // local audio=true and remote audioMuted=false still passes true. Without the option,
            // the remote state is mirrored directly and audioMutedState follows it.
            if (stream.isAudioMuted != streamConfig.audioMuted) {
                val muteStream = pubSubOptions.muteStream
                if (muteStream != null) {
                    disableAudio(muteStream.audio || streamConfig.audioMuted)
                } else {
                    stream.isAudioEnabled = !streamConfig.audioMuted
                    audioMutedState = streamConfig.audioMuted
                    observable.onLocalSubscriberAudioMuted(this@StreamSubscriber, stream.isAudioMuted)
                }
            }

            // Video follows the same rule as audio: with muteStream.video=false and remote
            // videoMuted=true, disableVideo(true) is called.
            if (stream.isVideoMuted != streamConfig.videoMuted) {
                val muteStream = pubSubOptions.muteStream
                if (muteStream != null) {
                    disableVideo(muteStream.video || streamConfig.videoMuted)
                } else {
                    stream.isVideoEnabled = !streamConfig.videoMuted
                    videoMutedState = streamConfig.videoMuted
                    observable.onLocalSubscriberVideoMuted(this@StreamSubscriber, stream.isVideoMuted)
                }
            }

            // The screenshare flag has no local override; the remote value is copied and
            // announced.
            if (stream.isScreenshare != streamConfig.screen) {
                stream.isScreenshare = streamConfig.screen
                observable.onLocalSubscriberStartedScreenSharing(this@StreamSubscriber, stream.isScreenshare)
            }
        }

        override fun onHandshakeMessage(message: LicodeHandshakeMessage) {
            super.onHandshakeMessage(message)
            // handleLicodeMessage drops the message when the state is terminal or the stream id
            // differs.
            handleLicodeMessage(message)
        }
    }

    /**
     * StreamListener
     */
    val peerCallbacks: StreamListener = object : StreamListener {

        // The stream handed over by the peer connection replaces the one from the constructor, and
        // all later reads use it.
        override fun onStreamAdded(stream: Stream) {
            this@StreamSubscriber.stream = stream

            observable.onLocalSubscriberAdded(this@StreamSubscriber)

            // if the view is still attached, notify that the stream is ready to play.
            (displayView?.get())?.let {
                // If setView runs after this instead, setView fires onReadyToPlay itself once
                // mediaStream exists, so the listener is reached in either order.
                streamListener?.onReadyToPlay(it, stream)
            }
        }

        // Removal of the stream is not acted on here.
        override fun onStreamRemoved(stream: Stream) {
        }
    }

    /**
     * The peer connection Listener
     */
    var peerConnectionListener: LicodeHandshakeListener = object : LicodeHandshakeListener {
        // The start and end of a handshake map to connected true and false for observers.
        override fun onHandshakeStarted(peerConnectionAgent: AbstractPeerConnection) {
            observable.onLocalSubscriberConnected(this@StreamSubscriber, true)
        }

        override fun onHandshakeEnded(peerConnectionAgent: AbstractPeerConnection) {
            observable.onLocalSubscriberConnected(this@StreamSubscriber, false)
        }

        override fun onMessageReady(peerConnectionAgent: AbstractPeerConnection, licodeHandshakeMessage: LicodeHandshakeMessage) {
            // Outgoing messages are relayed to the channel; once transitionTo has set
            // licodeChannel to null, they are dropped.
            licodeChannel?.onHandshakeMessage(licodeHandshakeMessage)
        }

        override fun onHandshakeFailed(peerConnectionAgent: AbstractPeerConnection, reason: String) {
            // A peer-level failure takes the same path as a signaling failure.
            failSubscription(reason)
        }
    }


    /**
     * Generates the id and returns it
     *
     * @return
     */
    override fun getId(): String {
        // For example, the UUID 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123E4567E89B12D3A456426614174000; the id stays fixed afterwards, which keeps equals and
        // hashCode stable.
        if (!this::id.isInitialized) id = UUID.randomUUID().toString().replace("-".toRegex(), "").toUpperCase()
        return id
    }

    /**
     * Apply the mute state if necessary without affecting unrelated media types.
     *
     * @param newAudioMuted desired audio mute state (null keeps current)
     * @param newVideoMuted desired video mute state (null keeps current)
     */
    private fun applyMuteState(newAudioMuted: Boolean? = null, newVideoMuted: Boolean? = null) {
        // Null leaves that media untouched, and a value equal to the last applied one is a no-op;
        // with audioMutedState=true, newAudioMuted=true gives applyAudio=false.
        val applyAudio = newAudioMuted != null && newAudioMuted != audioMutedState
        val applyVideo = newVideoMuted != null && newVideoMuted != videoMutedState

        // Returning here keeps onStreamReady from being sent when nothing changed.
        if (!applyAudio && !applyVideo) return

        if (applyAudio && newAudioMuted != null) {
            stream.isAudioEnabled = !newAudioMuted
            audioMutedState = newAudioMuted
        }

        if (applyVideo && newVideoMuted != null) {
            stream.isVideoEnabled = !newVideoMuted
            videoMutedState = newVideoMuted
        }

        // One onStreamReady carries the stream's full current state, so an audio and a video
        // change in the same call are sent together.
        licodeChannel?.onStreamReady(stream)
    }

    /**
     * Handle a licode message
     *
     * @param message the message
     * @return if the message has been handled
     */
    private fun handleLicodeMessage(message: LicodeHandshakeMessage): Boolean {

        // early discard of message in any final state
        if (state == SubscriberState.DISPOSED || state == SubscriberState.FAILED) return false

        // Messages for other streams return false and are not forwarded.
        if (message.streamId != stream.streamId) return false

        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Subscriber received a licode message ${message.msg}")

        // Relies on subscribe() having created the peer connection, since only subscribe()
        // registers the listener that leads here.
        peerConnectionAgent!!.handleHandshakeMessage(message)
        return true
    }

    /**
     * Returns this so calls can be chained.
     */
    override fun addSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observable.addObserver(observer)
        return this
    }

    override fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observable.removeObserver(observer)
        return this
    }

    /**
     * @param reason the failure reason
     */
    fun failSubscription(reason: String) {
        // Unsubscribing first lets the channel be told and the listener removed while the channel
        // reference still exists, because transitionTo nulls it. If the state is already terminal,
        // transitionTo only logs a warning, so the error is not reported twice.
        unsubscribe()
        transitionTo(SubscriberState.FAILED) {
            // The error is emitted before the observers are cleared, so they still receive it.
            observable.onLocalSubscriberError(this@StreamSubscriber, reason)
            observable.removeAllObservers()
        }
    }

    /**
     * Subscribe
     *
     * @return Subscriber
     */
    override fun subscribe(): Subscriber {
        // Observers see SUBSCRIBING before any signaling work starts.
        state = SubscriberState.SUBSCRIBING
        observable.onLocalSubscriberStateChanged(this@StreamSubscriber, state)

        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscribing...")
        licodeChannel?.addObserver(handshakeListener)
        // Reapplies the options so the audio and video flags are cut to what the stream offers
        // before the peer connection is built.
        setOptions(pubSubOptions)

        // Seeded after setOptions, because muteStream may have overwritten the stream's mute flags
        // there.
        audioMutedState = stream.isAudioMuted
        videoMutedState = stream.isVideoMuted

        // An existing peer connection is reused when subscribing again.
        if (peerConnectionAgent == null) {
            peerConnectionAgent = LicodePeerConnection(
                    stream,
                    roomInfo?.iceServers, pubSubOptions.withAudio, pubSubOptions.withVideo,
                    bandwidthThrottlingStrategy,
                    peerCallbacks, peerConnectionListener)
        }

        // The mute request also acts as the subscribe request: success calls onSubscribed, and an
        // error goes through failSubscription.
        licodeChannel?.onMuteStream(stream, pubSubOptions.muteStream, { onSubscribed() }, { subscribingError ->
            coreAV.logger?.error(CoreLogger.SUBSCRIBER, message = "Subscribing failed with reason = $subscribingError")
            failSubscription("subscription failed")
        })

        return this
    }

    /**
     * Unsubscribe
     */
    override fun unsubscribe() {
        // Works only from SUBSCRIBED or SUBSCRIBING; otherwise it does nothing, so repeated calls,
        // and the call from failSubscription after teardown, have no effect.
        if (state != SubscriberState.SUBSCRIBED && state != SubscriberState.SUBSCRIBING) return
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscriber unsubscribing...")
        state = SubscriberState.UN_SUBSRIBING
        observable.onLocalSubscriberStateChanged(this@StreamSubscriber, state)

        // The channel is told first, then the listener is removed so no further messages for this
        // stream reach the subscriber.
        licodeChannel?.onStreamUnpublished(stream)
        licodeChannel?.removeObserver(handshakeListener)
        // Observers see two transitions: UN_SUBSRIBING, then UN_SUBSCRIBED.
        state = SubscriberState.UN_SUBSCRIBED
        observable.onLocalSubscriberStateChanged(this@StreamSubscriber, state)
    }

    /**
     * Dispose
     */
    override fun dispose() {
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "dispose subscriber")
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "disposing $this")
        // Allowed from any non-terminal state; after FAILED it only logs a warning.
        transitionTo(SubscriberState.DISPOSED) {
            observable.removeAllObservers()
            coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscriber disposed")
        }
    }

    /**
     * Transition to a particular [finalState] and run the [callback]
     */
    fun transitionTo(finalState: SubscriberState, callback: () -> Unit) {
        // This guard makes the terminal transitions happen once: a second call only logs a
        // warning.
        if (state != SubscriberState.FAILED && state != SubscriberState.DISPOSED) {
            coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscriber clearing...")
            // The order is: stop the view, close the connection, report disconnected, set the
            // state, drop the channel, then run the callback so its notifications follow the state
            // change.
            releaseView()

            peerConnectionAgent?.close()
            observable.onLocalSubscriberConnected(this@StreamSubscriber, false)
            state = finalState
            observable.onLocalSubscriberStateChanged(this@StreamSubscriber, state)
            // After this, onSubscribed reports an error instead of succeeding, and outgoing
            // handshake messages are dropped.
            licodeChannel = null
            callback()
            return
        }
        coreAV.logger?.warn(CoreLogger.SUBSCRIBER, message = "subscriber already cleared")
    }

    /**
     * Set the view and identifies the stream listener
     *
     * @param view
     */
    override fun setView(view: StreamView, streamListener: OnStreamListener): Subscriber {
        // If mediaStream already exists, the listener is told at once; otherwise onStreamAdded
        // tells it later.
        this.streamListener = streamListener

        // A weak reference, so the subscriber does not keep the view alive; get() may return null.
        displayView = WeakReference(view)
        streamListener.let { l -> stream.mediaStream?.let { l.onReadyToPlay(view, stream) } }
        return this
    }

    override fun releaseView() {
        // The view is stopped before the references to it are dropped.
        displayView?.get()?.stop()
        streamListener = null
        displayView = null
    }

    /**
     * Getter for view
     *
     * @return
     */
    override fun getView(): StreamView? {
        return displayView?.get()
    }

    override fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber {
        // A quality change is sent as a handshake message tagged with the stream id; nothing is
        // sent while the channel is null.
        val newMessage = LicodeHandshakeMessage()
        newMessage.streamId = stream.streamId
        newMessage.msg = QualityHandshakeMessage(QualityConfig(QualityLayer(videoFpsQuality, videoResolutionQuality)))
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Requested to change quality for subscriber ${newMessage.msg}")
        licodeChannel?.onHandshakeMessage(newMessage)
        return this
    }

    /**
     * Set the pubSubOptions
     *
     * @param pubSubOptions
     * @return Subscriber
     */
    override fun setOptions(pubSubOptions: PubSubOptions): Subscriber {
        // Each option is intersected with what the stream offers: stream.hasVideo=false with
        // withVideo=true gives false.
        this.pubSubOptions.withAudio = stream.hasAudio && pubSubOptions.withAudio
        this.pubSubOptions.withVideo = stream.hasVideo && pubSubOptions.withVideo
        this.pubSubOptions.muteStream = pubSubOptions.muteStream
        // The stream's flags are narrowed as well, so a later call can't widen them again: after
        // hasAudio becomes false, withAudio=true still gives false.
        stream.hasAudio = this.pubSubOptions.withAudio
        stream.hasVideo = this.pubSubOptions.withVideo
        // A muteStream value overrides the stream's mute flags; without muteStream, the current
        // flags are kept.
        stream.isAudioMuted = this.pubSubOptions.muteStream?.audio ?: stream.isAudioMuted
        stream.isVideoMuted = this.pubSubOptions.muteStream?.video ?: stream.isVideoMuted
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Changed subscriber stream options $stream")
        return this
    }

    /**
     * Getter for pubSubOptions
     *
     * @return
     */
    override fun getOptions(): PubSubOptions {
        // Returns the instance the subscriber holds, not a copy.
        return pubSubOptions
    }

    /**
     * Disable the audio source
     *
     * @param disable
     */
    override fun disableAudio(disable: Boolean) {
        // true mutes, false unmutes; nothing is sent if the value matches the last applied one.
        applyMuteState(newAudioMuted = disable)
    }

    /**
     * Disable the video source
     *
     * @param disable
     */
    override fun disableVideo(disable: Boolean) {
        applyMuteState(newVideoMuted = disable)
    }

    /**
     * On subscribed
     */
    fun onSubscribed() {
        // A null channel means teardown happened before success arrived; only an error is
        // reported, and the state is left as it is.
        if (licodeChannel == null) {
            observable.onLocalSubscriberError(this@StreamSubscriber, "Failed to subscribe!")
            return
        }
        // Renegotiation gets true only for ROUTED rooms; a null roomInfo gives false.
        peerConnectionAgent?.handleRenegotiation(roomInfo?.roomType == RoomType.ROUTED)
        state = SubscriberState.SUBSCRIBED
        observable.onLocalSubscriberStateChanged(this@StreamSubscriber, state)
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Subscriber $this subscribed")
    }

    /**
     * Set the bandwithThrottlingStrategy
     *
     * @param bandwidthThrottlingStrategy
     */
    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Subscriber {
        // Read only when subscribe() creates the peer connection, so it must be set before the
        // first subscribe to take effect.
        this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
        return this
    }

    /**
     * Equality check on id
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality compares the generated ids, and only for objects of the same class.
        return if (javaClass != other?.javaClass) false else getId() == (other as Subscriber).getId()
    }

    /**
     * Hash code based on id
     */
    override fun hashCode(): Int {
        // Uses the same id as equals, so the two stay consistent.
        return getId().hashCode()
    }

    /**
     * The toString function
     * @return String
     */
    override fun toString(): String {
        // Calls getId(), so printing generates the id if it has not been created yet.
        return "Subscriber(id=${getId()}, stream=$stream, state=$state, observers=$observable, options=$pubSubOptions, licodeChannel=$licodeChannel, roomInfo=$roomInfo, peerConnectionAgent=$peerConnectionAgent, displayView=$displayView, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }
}
