package com.privator.core_av.publisher

import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.view.StreamView

/**
 * Publishes the stream of a capturer to a room.
 */
interface Publisher {

    val id: String

    /**
     * The user publishing
     */
    val user: BaseUser

    /**
     * The stream published, taken from the capturer
     */
    val stream: Stream

    val state: PublisherState

    val options: PubSubOptions

    val capturer: Capturer<VideoController<*, *>, AudioController>?

    val observers: List<PublisherObserver>

    /**
     * The id of the running recording, if any
     */
    val recordingId: String?

    val isRecording: Boolean

    fun addPublisherObserver(observer: PublisherObserver): Publisher

    fun removePublisherObserver(observer: PublisherObserver): Publisher

    /**
     * @param roomInfo the room to publish to
     */
    fun publish(roomInfo: RoomInfo): Publisher

    /**
     * @param capturer the capturer whose stream is published
     * @param option the mute state to start with; null leaves audio and video unmuted
     */
    fun <V : VideoController<*, *>, A : AudioController> setCapturer(capturer: Capturer<V, A>, option: MuteStreamOption? = null): Publisher

    fun unpublish()

    /**
     * Stops observing and frees the resources; the publisher cannot be used afterwards
     */
    fun dispose()

    fun setView(view: StreamView, streamListener: OnStreamListener): Publisher

    fun getView(): StreamView?

    fun releaseView()

    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher

    /**
     * @param disabled true to mute the audio
     */
    fun disableAudio(disabled: Boolean)

    /**
     * @param disabled true to mute the video
     */
    fun disableVideo(disabled: Boolean)

    fun startRecording(listener: RecordingListener)

    fun stopRecording(listener: RecordingListener)
}
