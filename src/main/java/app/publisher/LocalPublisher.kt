/*
 * Publishes a local capturer's media stream to a room over a licode signaling channel and tracks
 * progress through PublisherState. setCapturer must come first: it takes the capturer's stream,
 * fills its room user from the publisher's user and applies options. publish then registers
 * listeners and asks the channel to publish, and the answer reaches finishWithStream, which
 * creates one LicodePeerConnection agent per peer socket. Handshake messages from the channel go
 * to the agent with the matching peer socket, and messages the agents produce go back through the
 * channel. unpublish returns to UN_PUBLISHED, while failWithReason and dispose go through
 * finishWith to FAILED or DISPOSED, dropping capturer, agents and channel.
 */
package app.publisher

import app.connection.ConnectionState
import app.handshake.listeners.LicodeHandshakeListener
import app.handshake.listeners.StreamListener
import app.peer.connection.AbstractPeerConnection
import app.peer.connection.LicodePeerConnection
import app.signaling.room.HandshakeListener
import app.signaling.room.LicodeSignalingClient

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObservable
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.publisher.RecordingException
import com.privator.core_av.publisher.RecordingListener
import com.privator.core_av.publisher.exceptions.PublisherException
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.StreamView

import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The local publisher class
 *
 * @param user the [BaseUser] linked to the publisher
 * @param licodeChannel a reference to the licode signaling channel
 */
class LocalPublisher internal constructor(override val user: BaseUser, @Transient internal var licodeChannel: LicodeSignalingClient?) : CapturerObserver<VideoController<*, *>, AudioController>, PublisherStateHolder {

    /**
     * Assigned only by setCapturer, as the capturer's own Stream object; reading it before that
     * throws, which is why the handshake paths check isInitialized first.
     */
    override lateinit var stream: Stream

    /**
     * Resolved once at construction; the non-null assertion throws there if no core instance
     * exists yet.
     */
    @Transient
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV

    /**
     * Moves UN_PUBLISHED to PUBLISHING to PUBLISHED, back through UN_PUBLISHING, or ends in FAILED
     * or DISPOSED, after which finishWith refuses further clearing.
     */
    override var state: PublisherState = PublisherState.UN_PUBLISHED

    /**
     * Every state, connection, mute and error event is sent through this; finishWith and its
     * callers empty it in the terminal states.
     */
    @Transient
    internal var observable: PublisherObservable = PublisherObservable()

    /**
     * Replaced as a whole by applyOptions; its mute flags are copied onto the stream there.
     */
    override var options: PubSubOptions = PubSubOptions()

    /**
     * One agent per peer socket that reported ready for this stream; handshake messages are
     * matched to an agent by peerSocket.
     */
    @Transient
    internal var peerConnectionAgents: MutableList<AbstractPeerConnection> = mutableListOf()

    /**
     * Set by setCapturer and set to null by finishWith, so a publish after failure or disposal
     * throws at the capturer check.
     */
    @Transient
    override var capturer: Capturer<VideoController<*, *>, AudioController>? = null

    /**
     * Filled from the channel's start result and cleared after each stop result, success or error.
     */
    override var recordingId: String? = null

    override var isRecording: Boolean = false

    /**
     * True only after publishing into a ROUTED room; reset by finishWith.
     */
    override var canRecord: Boolean = false

    /**
     * Becomes true once finishWithStream has a ready stream; startRecording checks it after
     * canRecord.
     */
    override var canStartRecorder: Boolean = false

    /**
     * Held weakly so the publisher does not keep the view alive; getView returns null once it is
     * collected or released.
     */
    @Transient
    internal var viewRef: WeakReference<StreamView>? = null

    /**
     * Kept even when publish returns early, so onCapturerStarted can call publish again with it.
     */
    internal var roomInfo: RoomInfo? = null

    /**
     * Hears onReadyToStream, disconnects and handshake messages for every stream on the channel
     * and filters them by stream id.
     */
    @Transient
    internal var handshakeListener: HandshakeListener

    /**
     * Gets onReadyToPlay from setView or onCapturerStarted; cleared by releaseView.
     */
    private var streamListener: OnStreamListener? = null

    /**
     * Read only when finishWithStream creates a new agent, so a change affects agents created
     * afterwards.
     */
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

    /**
     * Registered only during publish, to turn a channel connection failure for this stream into
     * failWithReason.
     */
    internal var connectionListener: HandshakeListener

    /**
     * Last mute state sent to observers; null until publish copies it from the stream, so the
     * first change to either value is treated as new.
     */
    private var audioMuted: Boolean? = null

    private var videoMuted: Boolean? = null

    /**
     * Given to every new agent as its stream status listener.
     */
    @Transient
    internal var agentCallback: StreamListener

    /**
     * Given to every new agent as its peer connection status listener; it reports connection
     * changes and relays outgoing handshake messages.
     */
    @Transient
    internal var agentObserver: LicodeHandshakeListener

    init {
        handshakeListener = object : HandshakeListener() {
            override fun onReadyToStream(streamId: String, peerSocket: String) {
                if (!this@LocalPublisher::stream.isInitialized) return
                coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "onReadyToStream expected= ${stream.streamId} received=${streamId} current state =$state")
                // Every handshake listener on the channel hears every stream, so events for other
                // stream ids are dropped here, as are all events before setCapturer has set stream.
                if (stream.streamId != streamId) return

                // Ready now, so an agent is created for this peer socket and the state moves to
                // PUBLISHED.
                finishWithStream(true, streamId, peerSocket)
            }

            override fun onStreamDisconnected(streamId: String?, peerSocket: String) {
                // Disconnects that arrive while not publishing are ignored, since unpublish has
                // already closed and cleared the agents.
                if (state != PublisherState.PUBLISHING && state != PublisherState.PUBLISHED) return

                // filter builds a separate list, so removing matched agents from
                // peerConnectionAgents inside forEach does not change the list being walked.
                peerConnectionAgents.filter { it.peerSocket == peerSocket && it.stream.streamId == streamId }.forEach {
                    it.close(false)
                    peerConnectionAgents.remove(it)
                }
            }

            override fun onHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
                super.onHandshakeMessage(licodeHandshakeMessage)
                // The return value, whether the message matched this stream, is not used here.
                handleHandshake(licodeHandshakeMessage)
            }
        }

        // This listener is registered at construction only when a channel exists, removed by
        // unpublish and registered again by publish.
        licodeChannel?.addObserver(handshakeListener)

        connectionListener = object : HandshakeListener() {
            override fun onConnectionFailed(streamId: String?) {
                super.onConnectionFailed(streamId)
                // This listener is only added in publish after stream has been read, so stream is
                // set when this runs; events for other streams are ignored.
                if (streamId != stream.streamId) return
                coreAV.logger?.info(CoreLogger.PUBLISHER, message = "Publisher did not connect to room.")
                coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Publisher = ${this@LocalPublisher} did not connect to room.")
                failWithReason("Publisher failed to connect to the room.")
            }
        }

        // A single callback instance shared by all agents of this publisher.
        agentCallback = RoomPublisherCallback()

        agentObserver = object : LicodeHandshakeListener {

            override fun onHandshakeStarted(peerConnectionAgent: AbstractPeerConnection) {
                // only the first agent reports the publisher as connected
                if (peerConnectionAgents.count { it.isConnected } > 1) return
                // Fires while zero or one agent reports isConnected; with two or more already
                // connected the event is skipped.
                observable.onLocalPublisherConnected(this@LocalPublisher, true)
            }

            override fun onHandshakeEnded(peerConnectionAgent: AbstractPeerConnection) {
                peerConnectionAgents.apply {
                    // When the publisher is no longer publishing, the agent that ended is closed
                    // and dropped if it is still tracked.
                    if (state != PublisherState.PUBLISHING && state != PublisherState.PUBLISHED && contains(peerConnectionAgent)) {
                        peerConnectionAgent.close()
                        remove(peerConnectionAgent)
                    }
                    // Another connected agent keeps the publisher counted as connected, so the
                    // false event is sent only after the last one ends.
                    if (any { it.isConnected }) return
                }
                observable.onLocalPublisherConnected(this@LocalPublisher, false)
            }

            override fun onMessageReady(peerConnectionAgent: AbstractPeerConnection, licodeHandshakeMessage: LicodeHandshakeMessage) {
                // After finishWith has set licodeChannel to null these outgoing messages are
                // dropped.
                licodeChannel?.onHandshakeMessage(licodeHandshakeMessage)
            }

            override fun onHandshakeFailed(peerConnectionAgent: AbstractPeerConnection, reason: String) {
                // Handshake failures fail the whole publisher only in ROUTED rooms; in other room
                // types they are ignored here.
                if (roomInfo?.roomType != RoomType.ROUTED) return

                failWithReason(reason)
            }
        }
    }

    /**
     * A random UUID made on first access; equals and hashCode rely only on it.
     */
    override val id: String by lazy { UUID.randomUUID().toString() }

    /**
     * @param observer add a [PublisherObserver]
     * @return publisher
     */
    override fun addPublisherObserver(observer: PublisherObserver): Publisher {
        observable.addObserver(observer)
        return this
    }

    /**
     * @return observers
     */
    override val observers: List<PublisherObserver>
        get() = observable.observers

    /**
     * @param observer remove  a [PublisherObserver]
     * @return publisher
     */
    override fun removePublisherObserver(observer: PublisherObserver): Publisher {
        observable.removeObserver(observer)
        return this
    }

    /**
     * @param roomInfo publish to room
     * @return publisher
     */
    override fun publish(roomInfo: RoomInfo): Publisher {
        // Stored before any check, so an early return still leaves roomInfo for the automatic
        // publish in onCapturerStarted.
        this.roomInfo = roomInfo
        if (capturer == null) throw PublisherException("Please set a capturer for the publisher!!")
        if (licodeChannel == null || licodeChannel?.state !== ConnectionState.CONNECTED) {
            coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "Call room.publish(Publisher) when the room has been connected, otherwise nothing will be streamed.")
            return this
        }

        // Any state but UN_PUBLISHED makes a repeated publish a no-op, including PUBLISHING while
        // the channel answer is pending.
        if (state != PublisherState.UN_PUBLISHED) return this

        if (capturer?.state == CapturerState.DESTROYED) {
            coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "You have requested to publish, while the capturer is not running.")
            return this
        }

        if (capturer?.stream == null) {
            observable.onLocalPublisherError(this, value = "The capturer has been not be started yet!!!.")
            return this
        }

        if (stream.roomUser == null) {
            observable.onLocalPublisherError(this, value = "Failed to publish!")
            return this
        }

        // Recording is allowed only for ROUTED rooms; startRecording checks this first.
        canRecord = RoomType.ROUTED == roomInfo.roomType

        state = PublisherState.PUBLISHING
        observable.onLocalPublisherStateChanged(this, state)
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "publishing...")
        // The connection-failure and handshake listeners and the capturer observer are registered per
        // publish and removed in unpublish; the capturer's is removed first, as setCapturer added it.
        licodeChannel?.addObserver(connectionListener)
        licodeChannel?.addObserver(handshakeListener)
        capturer?.removeCapturerObserver(this)?.addCapturerObserver(this)
        // Baseline for applyMuteState: later mute changes are compared with these values.
        audioMuted = stream.isAudioMuted
        videoMuted = stream.isVideoMuted
        // On success a ROUTED room is ready at once and gets its agent now; other room types only
        // record the stream id and wait for onReadyToStream with a peer socket. Errors fail the
        // publisher.
        licodeChannel?.onStreamPublish(
                roomUser = stream.roomUser!!,
                stream = stream,
                roomInfo = roomInfo,
                onSuccess = {
                    finishWithStream(roomInfo.roomType == RoomType.ROUTED, it)
                },
                onError = { error: String -> failWithReason(error) }

        )
        return this
    }

    /**
     * @param capturer capturer to set to the publisher
     * @param option   options to apply to the stream
     * @return the publisher
     */
    @Suppress("UNCHECKED_CAST")
    override fun <V : VideoController<*, *>, A : AudioController> setCapturer(capturer: Capturer<V, A>, option: MuteStreamOption?): Publisher {
        // The unchecked cast lets this observer, typed for the base controllers, join a capturer
        // with narrower controller types.
        capturer.addCapturerObserver(this as CapturerObserver<V, A>)
        this.capturer = capturer as Capturer<VideoController<*, *>, AudioController>
        val withAudio = capturer.audio != null
        val withVideo = capturer.video != null
        // apply returns the capturer's own stream, so these fields are set on the object the
        // capturer also holds.
        this.stream = capturer.stream.apply {
            this.isScreenshare = capturer.video?.frameProvider is ScreenFrameProvider
            // The user's fields are copied at this call, so later changes to the user are not seen
            // by the stream.
            this.roomUser = RoomUser().apply {
                this.userAlias = this@LocalPublisher.user.userAlias
                this.firstName = this@LocalPublisher.user.firstName
                this.lastName = this@LocalPublisher.user.lastName
                this.email = this@LocalPublisher.user.email
                this.image = this@LocalPublisher.user.image
            }
        }
        // Audio and video flags follow which controllers the capturer has; a null option leaves
        // both mute flags false in applyOptions.
        applyOptions(PubSubOptions(withAudio, withVideo).apply { muteStream = option })
        return this
    }

    /**
     * Unpublish the live stream
     *
     */
    override fun unpublish() {
        // Only a publishing or published publisher unpublishes, so a second call, or one from
        // failWithReason when never published, does nothing.
        if (state != PublisherState.PUBLISHED && state != PublisherState.PUBLISHING) return
        state = PublisherState.UN_PUBLISHING
        observable.onLocalPublisherStateChanged(this, state)
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "publisher unpublishing...")
        // The channel is told before the listeners are removed, and agents are closed before the
        // disconnected event and the final UN_PUBLISHED state are sent.
        licodeChannel?.onStreamUnpublished(stream)
        licodeChannel?.removeObserver(connectionListener)
        licodeChannel?.removeObserver(handshakeListener)
        capturer?.removeCapturerObserver(this)
        peerConnectionAgents.forEach { it.close() }
        peerConnectionAgents.clear()
        observable.onLocalPublisherConnected(this, false)
        state = PublisherState.UN_PUBLISHED
        observable.onLocalPublisherStateChanged(this, state)
    }

    /**
     * Used to stop publisher observation and free resources
     */
    override fun dispose() {
        // Observers are removed after finishWith has sent the DISPOSED state, so they still see
        // that last change.
        finishWith(PublisherState.DISPOSED) {
            observable.removeAllObservers()
            coreAV.logger?.info(CoreLogger.PUBLISHER, message = "publisher disposed")
        }
    }

    /**
     * Unpublishes and fails the publisher
     *
     * @param reason the reason for failing
     */
    internal fun failWithReason(reason: String) {
        // unpublish runs first so channel, listeners and agents are released before the state
        // becomes FAILED; the error is sent before observers are removed.
        unpublish()
        finishWith(PublisherState.FAILED) {
            observable.onLocalPublisherError(this, value = reason)
            observable.removeAllObservers()
        }
    }

    /**
     * FAILED and DISPOSED are final: a dispose after a failure, for example, only logs a warning
     * and returns.
     */
    internal fun finishWith(finalState: PublisherState, callback: () -> Unit) {
        if (state == PublisherState.FAILED || state == PublisherState.DISPOSED) {
            coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "Publisher already cleared")
            return
        }
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "clearing publisher...")
        // The block runs after releaseView has stopped the view; with licodeChannel null, later
        // channel calls through ?. do nothing.
        releaseView().also {
            this.capturer = null
            peerConnectionAgents.clear()
            this.state = finalState
            this.isRecording = false
            this.recordingId = null
            this.canRecord = false
            this.canStartRecorder = false
            this.licodeChannel = null
            observable.onLocalPublisherStateChanged(this, state)
            callback.invoke()
        }
    }

    /**
     * called when the stream has been granted to do a publish request
     *
     * @param isReady        whether the stream is ready to be streamed
     * @param streamId       the id of the stream
     * @param peerSocket     the peerId of the remote
     * @param peerConnection the peer connection to use, a new one is created when null
     */
    internal fun finishWithStream(isReady: Boolean, streamId: String, peerSocket: String? = null, peerConnection: LicodePeerConnection? = null) {
        // The id is stored even when not ready, so onReadyToStream and handleHandshake can match
        // the stream id later.
        stream.streamId = streamId
        if (!isReady) {
            coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "Publisher is not yet ready to stream")
            return
        }
        // From here on startRecording passes its readiness check.
        canStartRecorder = true
        coreAV.logger?.info(CoreLogger.PUBLISHER, message = "published $stream")
        (peerConnection ?: LicodePeerConnection(
                stream = stream,
                iceServers = roomInfo?.iceServers,
                withAudio = false,
                withVideo = false,
                bandwidthStrategy = bandwidthThrottlingStrategy,
                streamStatusListener = agentCallback,
                peerConnectionStatusListener = agentObserver)).apply {
            // The agent is added to peerConnectionAgents once its stream is bound to the peer
            // socket, so later handshake messages for that socket find it.
            addStream(stream, peerSocket)
            peerConnectionAgents.add(this@apply)
        }

        // Only the first ready call after publish reports the publisher as added; later peer
        // sockets, arriving when already PUBLISHED, just repeat the state change.
        if (state == PublisherState.PUBLISHING) observable.onLocalPublisherAdded(this)

        state = PublisherState.PUBLISHED
        observable.onLocalPublisherStateChanged(this, state)
    }

    /**
     * @param pubSubOptions set options to the publisher
     * @return publisher
     */
    internal fun applyOptions(pubSubOptions: PubSubOptions): Publisher {
        // Mute flags default to false when muteStream or its entries are null.
        this.options = pubSubOptions
        stream.apply {
            this.hasAudio = this@LocalPublisher.options.withAudio
            this.hasVideo = this@LocalPublisher.options.withVideo
            this.isAudioMuted = this@LocalPublisher.options.muteStream?.audio ?: false
            this.isVideoMuted = this@LocalPublisher.options.muteStream?.video ?: false
        }
        coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Changed publisher stream options $stream")
        return this
    }

    /**
     * Attach a view to the publisher
     *
     * @param view           the view to attach
     * @param streamListener the stream listener
     * @return the publisher
     */
    override fun setView(view: StreamView, streamListener: OnStreamListener): Publisher {
        // If the capturer is already running the listener is told at once; otherwise
        // onCapturerStarted tells it, but only when a publish is pending.
        viewRef = WeakReference(view)
        this.streamListener = streamListener
        if (capturer != null && capturer?.isRunning == true && this.streamListener != null) {
            this.streamListener?.onReadyToPlay(view, stream)
        }
        return this
    }

    /**
     *
     * @return the attached view
     */
    override fun getView(): StreamView? {
        return viewRef?.get()
    }

    /**
     * Remove the attached view
     */
    override fun releaseView() {
        // The view is stopped before both references are dropped.
        viewRef?.get()?.stop()
        this.streamListener = null
        this.viewRef = null
    }

    /**
     * Set the bandwidth throttling strategy
     *
     * @param bandwidthThrottlingStrategy the strategy
     * @return publisher
     */
    override fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher {
        this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
        return this
    }

    /**
     * disable or enable the audio track
     *
     * @param disabled disabled true to disable audio
     */
    override fun disableAudio(disabled: Boolean) {
        // Ignored when there is no capturer or it has no audio controller.
        if (capturer == null || capturer?.audio == null) return

        applyMuteState(audio = disabled)
    }

    /**
     * disable or enable the video track
     *
     * @param disabled disabled true to disable video
     */
    override fun disableVideo(disabled: Boolean) {
        // Ignored when there is no capturer or it has no video controller.
        if (capturer == null || capturer?.video == null) return

        applyMuteState(video = disabled)
    }

    /**
     * Private methods used to update the stream
     */
    private fun applyMuteState(audio: Boolean? = null, video: Boolean? = null) {
        // A value counts as changed only if given and different from the last sent one; for
        // example audioMuted true and audio true gives no change, while audioMuted null and audio
        // false counts as a change.
        val deltaAudio = audio != null && audioMuted != audio
        val deltaVideo = video != null && videoMuted != video
        // Nothing is signalled when neither track changed.
        if (!deltaAudio && !deltaVideo) return

        if (deltaAudio && audio != null) {
            stream.isAudioEnabled = !audio
            // The sent value is stored so the same request again is skipped.
            audioMuted = audio
            observable.onLocalPublisherAudioMuted(this, audio)
        }
        if (deltaVideo && video != null) {
            stream.isVideoEnabled = !video
            videoMuted = video
            observable.onLocalPublisherVideoMuted(this, video)
        }
        // One update goes to the channel even when audio and video both changed.
        licodeChannel?.onStreamReady(stream)
    }

    /**
     * Start recording the stream
     *
     * @param listener the recording listener
     */
    override fun startRecording(listener: RecordingListener) {
        // Checks run in order: already recording, room not ROUTED, then not ready to stream.
        if (isRecording) {
            coreAV.logger?.warn(CoreLogger.PUBLISHER, message = "You are already recording!")
            return
        }

        if (!canRecord) {
            listener.onError(recordingId, isRecording, RecordingException("The recording can't be started, check that you have recording permissions and that the room is ROUTED!"))
            return
        }

        if (!canStartRecorder) {
            listener.onError(recordingId, isRecording, RecordingException("The recording can't be started, you are not yet fully connected!"))
            return
        }

        // The listener is held weakly, so its results are dropped if it is collected before the
        // channel answers.
        val recordingListenerRef = WeakReference(listener)
        // Set before the answer arrives, so a second call while waiting is rejected; an error sets
        // it back to false.
        isRecording = true
        licodeChannel?.startRecording(
                stream = stream,
                onSuccess = {
                    recordingId = it
                    recordingListenerRef.get()?.onSuccess(recordingId!!, isRecording)
                },
                onError = {
                    isRecording = false
                    recordingListenerRef.get()?.onError(recordingId, isRecording, RecordingException(it))
                })
    }

    /**
     * Stop recording the stream
     *
     * @param listener the recording listener
     */
    override fun stopRecording(listener: RecordingListener) {
        // A stop needs both an active recording and the id returned by the start.
        if (!isRecording) {
            listener.onError(recordingId, isRecording, RecordingException("You are not recording!"))
            return
        }

        if (recordingId == null) {
            listener.onError(recordingId, isRecording, RecordingException("Invalid recording identifier!"))
            return
        }

        val recordingListenerRef = WeakReference(listener)
        // The id is cleared after the listener has been called, and isRecording reset before it,
        // on both success and error.
        licodeChannel?.stopRecording(
                recordingId = recordingId!!,
                onSuccess = {
                    isRecording = false
                    recordingListenerRef.get()?.onSuccess(recordingId!!, isRecording)
                    recordingId = null
                },
                onError = {
                    isRecording = false
                    recordingListenerRef.get()?.onError(recordingId, isRecording, RecordingException(it))
                    recordingId = null
                }
        )
    }

    /**
     * Forwards a licode handshake message to the peer connection agent of its peer socket
     *
     * @return true if the message belongs to this publisher's stream
     */
    internal fun handleHandshake(licodeHandshakeMessage: LicodeHandshakeMessage): Boolean {
        // Terminal states and a publisher without a stream ignore every message.
        if (state == PublisherState.DISPOSED || state == PublisherState.FAILED || !this::stream.isInitialized) return false

        // The channel's listeners hear all streams, so messages for other stream ids are refused
        // here.
        if (licodeHandshakeMessage.streamId != stream.streamId) return false

        coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "Publisher received a licode message ${licodeHandshakeMessage.msg}")
        // A message whose peer socket has no agent is dropped, yet the method still returns true.
        peerConnectionAgents.find { it.peerSocket == licodeHandshakeMessage.peerSocket }?.handleHandshakeMessage(licodeHandshakeMessage)
        return true
    }

    /**
     * Capturer observer
     */
    override fun onCapturerStarted(capturer: Capturer<VideoController<*, *>, AudioController>, stream: Stream) {
        // Events from any capturer other than the current one, compared by id, are ignored.
        if (this.capturer == null || this.capturer!!.id != capturer.id) return
        // A publish that was requested, so roomInfo is set, but has not happened is retried when
        // the capturer starts; the view is told first that it can play.
        if (state == PublisherState.UN_PUBLISHED && roomInfo != null) {
            val view = viewRef?.get()
            if (view != null && streamListener != null) streamListener?.onReadyToPlay(view, stream)
            publish(roomInfo!!)
        }
    }

    /**
     * Capturer observer
     */
    override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return
        // A track counts as muted when its controller is stopped or disabled; a missing controller
        // gives null, which leaves that track unchanged.
        applyMuteState(audio = capturer.audio?.let { it.state == AudioController.State.STOPPED || it.audioEnabled == false },
                video = capturer.video?.let { it.state == VideoController.State.STOPPED || it.videoEnabled == false })
    }

    /**
     * Capturer observer
     */
    override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return
        // Pausing uses the same rule as resuming, so the mute state always follows the
        // controllers' own state and flags.
        applyMuteState(audio = capturer.audio?.let { it.state == AudioController.State.STOPPED || it.audioEnabled == false },
                video = capturer.video?.let { it.state == VideoController.State.STOPPED || it.videoEnabled == false })
    }

    /**
     * Capturer observer
     */
    override fun onCapturerError(capturer: Capturer<VideoController<*, *>, AudioController>, error: CapturerException) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return
        // Errors while UN_PUBLISHED are ignored; otherwise the publisher fails with the error's
        // message or a generic text.
        if (state != PublisherState.UN_PUBLISHED) failWithReason(error.message ?: "Capturer error")
    }

    /**
     * Capturer observer
     */
    override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        if (this.capturer == null || this.capturer!!.id != capturer.id) return
        // A destroyed capturer ends an active publisher in DISPOSED: unpublish first releases
        // channel and agents, then dispose clears the rest.
        if (state != PublisherState.UN_PUBLISHED) {
            unpublish()
            dispose()
        }
    }

    /**
     * Instances are equal only when they are of the same class and share the generated id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        return id == (other as Publisher).id
    }

    override fun hashCode(): Int {
        // Uses the same id as equals, so the two agree.
        return id.hashCode()
    }

    override fun toString(): String {
        // Prints the stream, so it reads the lateinit stream field.
        return "Publisher(id=$id, user=$user, stream=$stream, state=$state, observers=$observable, options=$options, roomInfo=$roomInfo, licodeChannel=$licodeChannel, peerConnectionAgents=$peerConnectionAgents, capturer=$capturer, displayView=$viewRef, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }

    /**
     * Stream callbacks handed to the peer connection agents
     */
    private class RoomPublisherCallback : StreamListener
}
