package app.publisher

import com.privator.core_av.publisher.Publisher

/**
 * A [Publisher] with the recording state the room grants it.
 */
interface PublisherStateHolder : Publisher {

    /**
     * Whether the room allows recording (only ROUTED rooms do)
     */
    var canRecord: Boolean

    /**
     * Whether the stream is far enough along for a recording to start
     */
    var canStartRecorder: Boolean
}
