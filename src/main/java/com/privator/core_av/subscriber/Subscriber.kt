package com.privator.core_av.subscriber

import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.view.StreamView

/**
 * Receives a remote stream of a room.
 */
interface Subscriber {

    fun getId(): String

    /**
     * The remote stream
     */
    val stream: Stream

    val state: SubscriberState

    val observers: List<SubscriberObserver>

    fun addSubscribeObserver(observer: SubscriberObserver): Subscriber

    fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber

    fun subscribe(): Subscriber

    fun unsubscribe()

    /**
     * Stops observing and frees the resources; the subscriber cannot be used afterwards
     */
    fun dispose()

    fun setView(view: StreamView, streamListener: OnStreamListener): Subscriber

    fun getView(): StreamView?

    fun releaseView()

    /**
     * Asks for the video layer of the given resolution and frame rate
     */
    fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber

    /**
     * Options can only narrow what the stream offers
     */
    fun setOptions(pubSubOptions: PubSubOptions): Subscriber

    fun getOptions(): PubSubOptions

    /**
     * @param disable true to mute the audio
     */
    fun disableAudio(disable: Boolean)

    /**
     * @param disable true to mute the video
     */
    fun disableVideo(disable: Boolean)
}
