package com.privator.core_av.view

import android.content.Context
import android.view.View
import com.privator.core_av.Stream

/**
 * The view that shows a stream.
 */
open class StreamView(context: Context) : View(context) {

    /**
     * The stream shown, set by whoever handles [com.privator.core_av.OnStreamListener.onReadyToPlay]
     */
    var stream: Stream? = null

    /**
     * Stops showing the stream
     */
    open fun stop() {
        stream = null
    }
}
